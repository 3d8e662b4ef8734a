/*
 * Tests how the main activity routes pages and handles its window. Internal links stay in the
 * WebView, while other links and downloads are handed to other apps. The progress bar follows page
 * progress, and pulling down from the top reloads the page. Popups replace the main view until
 * closed, and the back key closes a popup first, then goes back in history, then exits. The tests
 * also cover sharing, bridge-script injection and renderer loss. The WebView and Chrome clients
 * are taken from the shadow after launch, and seret replays a drag the way ViewGroup dispatch
 * would.
 */
package id.obbedor.cgi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class HalamanTest {
    private MainActivity a;
    private WebView w;
    private WebViewClient klien;
    private WebChromeClient chrome;
    private ViewGroup akar;

    @Before
    public void siapkan() {
        a = Bantu.mulai();
        w = Bantu.webView(a);
        klien = Bantu.bayang(w).getWebViewClient();
        chrome = Bantu.bayang(w).getWebChromeClient();
        // The WebView sits inside the pull-to-refresh wrapper, whose parent is the root layout
        // that holds the progress bar, popups and bottom panel.
        akar = (ViewGroup) w.getParent().getParent();
        // Intents started during launch, such as the permission request, are cleared so keluar
        // sees only those the test causes.
        shadowOf(a).clearNextStartedActivities();
    }

    /** Alamat yang diserahkan ke aplikasi lain (ACTION_VIEW); null bila tidak ada. */
    private String keluar() {
        Intent i = shadowOf(a).getNextStartedActivity();
        if (i == null) return null;
        // Every hand-off must be ACTION_VIEW carrying the original URL as its data.
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        return i.getDataString();
    }

    @Test
    public void tautanInternalTetapDiWebViewLainnyaKeAplikasiLain() {
        // The bare host and any of its subdomains return false, so they load in the WebView and
        // start no activity.
        for (String u : new String[] { "https://web.example/a", "https://www.web.example/", "https://toko.web.example/" }) {
            assertFalse(u, klien.shouldOverrideUrlLoading(w, u));
            assertNull(keluar());
        }
        // Other hosts, non-http schemes and a look-alike host without the dot are all handed off.
        for (String u : new String[] { "https://other.example/", "tel:123", "https://webexample.com/" }) {
            assertTrue(u, klien.shouldOverrideUrlLoading(w, u));
            assertEquals(u, keluar());
        }
    }

    @Test
    public void unduhanDiserahkanKeAplikasiLain() {
        Bantu.bayang(w).getDownloadListener().onDownloadStart("https://web.example/a.zip", "", "", "application/zip", 1);
        assertEquals("https://web.example/a.zip", keluar());
    }

    @Test
    public void progressBarMengikutiProgres() {
        // The progress bar is the root layout's second child, at index 1.
        ProgressBar pb = (ProgressBar) akar.getChildAt(1);
        // A value below 100 shows the bar at that progress, and 100 hides it with GONE.
        chrome.onProgressChanged(w, 40);
        assertEquals(View.VISIBLE, pb.getVisibility());
        assertEquals(40, pb.getProgress());
        chrome.onProgressChanged(w, 100);
        assertEquals(View.GONE, pb.getVisibility());
    }

    /** Seret di TarikSegar seperti dispatch ViewGroup: intercept sampai true, lalu onTouchEvent. */
    private void seret(float... ys) {
        ViewGroup t = (ViewGroup) w.getParent();
        long t0 = SystemClock.uptimeMillis();
        // The DOWN event always goes through interception first, just as ViewGroup sends it.
        t.onInterceptTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, 10, ys[0], 0));
        boolean tangkap = false;
        for (int i = 1; i <= ys.length; i++) {
            int aksi = i < ys.length ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
            // seret(0, 20, 60) sends DOWN at 0, MOVE at 20, MOVE at 60, then UP repeating the last
            // y of 60. Once intercept returns true, the remaining events go to onTouchEvent.
            MotionEvent e = MotionEvent.obtain(t0, t0 + i, aksi, 10, ys[Math.min(i, ys.length - 1)], 0);
            if (tangkap) t.onTouchEvent(e);
            else tangkap = t.onInterceptTouchEvent(e);
        }
    }

    @Test
    public void tarikCukupJauhDariAtasMemuatUlang() {
        // A 60 px pull is too short to reload, while 250 px triggers exactly one reload.
        seret(0, 20, 60);
        assertEquals(0, Bantu.bayang(w).getReloadInvocations());
        seret(0, 20, 250);
        assertEquals(1, Bantu.bayang(w).getReloadInvocations());
        // The page finishes and 700 ms of main-loop time pass, so pending work from the reload
        // runs before the next drag.
        klien.onPageFinished(w, "https://web.example/");
        Bantu.jalankanMain(700);
        // halaman sudah digulir: tarikan tidak ditangkap
        w.scrollTo(0, 100);
        seret(0, 20, 250);
        assertEquals(1, Bantu.bayang(w).getReloadInvocations());
    }

    private WebView bukaPopup() {
        WebView.WebViewTransport t = w.new WebViewTransport();
        // The window is not a dialog and comes from a user gesture; returning true means the app
        // accepted it and put its WebView in the transport.
        assertTrue(chrome.onCreateWindow(w, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, t)));
        WebView pop = t.getWebView();
        // The popup's first page is finished before the visibility checks that follow.
        Bantu.bayang(pop).getWebViewClient().onPageFinished(pop, "https://web.example/nota");
        return pop;
    }

    @Test
    public void popupTampilMenggantikanWebViewUtama() {
        WebView pop = bukaPopup();
        assertSame(akar, pop.getParent());
        // popup menggantikan pembungkus tarik-segar, di atas panel bawah
        assertEquals(akar.getChildCount() - 2, akar.indexOfChild(pop));
        assertEquals(View.GONE, ((View) w.getParent()).getVisibility());
        assertEquals(View.VISIBLE, pop.getVisibility());
        assertEquals(0, Bantu.bayang(w).getReloadInvocations());

        // Links inside the popup follow the same hand-off rules as the main view.
        assertTrue(Bantu.bayang(pop).getWebViewClient().shouldOverrideUrlLoading(pop, "https://other.example/"));
        assertEquals("https://other.example/", keluar());
        assertTrue(Bantu.bayang(pop).getWebViewClient().shouldOverrideUrlLoading(pop, "tel:0812"));
        assertEquals("tel:0812", keluar());

        Bantu.bayang(pop).getWebChromeClient().onCloseWindow(pop);
        assertNull(pop.getParent());
        assertTrue(w.isShown());
        // Closing the popup shows the main view again, and its last loaded URL is still the home
        // page.
        assertEquals("https://web.example/", Bantu.bayang(w).getLastLoadedUrl());
    }

    @Test
    public void tombolKembaliTutupPopupLaluMundurLaluKeluar() {
        KeyEvent kembali = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        WebView pop = bukaPopup();
        // The first back press closes the popup and does not touch the main history.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, kembali));
        assertNull(pop.getParent());
        assertTrue(w.isShown());
        assertEquals(0, Bantu.bayang(w).getGoBackInvocations());

        Bantu.bayang(w).setCanGoBack(true);
        // With history available, back calls goBack once.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, kembali));
        assertEquals(1, Bantu.bayang(w).getGoBackInvocations());

        Bantu.bayang(w).setCanGoBack(false);
        // With no history, the key goes through normal activity dispatch, so the default back
        // handling finishes the activity.
        a.dispatchKeyEvent(kembali);
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, Bantu.bayang(w).getGoBackInvocations());
        assertTrue(a.isFinishing());
    }

    @Test
    public void bagikanMembukaPemilihDenganTeks() throws Exception {
        Bantu.panggil(w, "AppShare", "share", "Judul", "Teks", "https://web.example/x");
        // share starts a chooser, and the ACTION_SEND intent is carried in its EXTRA_INTENT.
        Intent kirim = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, kirim.getAction());
        assertEquals("Judul", kirim.getStringExtra(Intent.EXTRA_SUBJECT));
        // Text and URL are joined with a newline.
        assertEquals("Teks\nhttps://web.example/x", kirim.getStringExtra(Intent.EXTRA_TEXT));

        // An empty title leaves out the subject, and an empty URL leaves the text on its own.
        Bantu.panggil(w, "AppShare", "share", "", "Teks", "");
        kirim = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertFalse(kirim.hasExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Teks", kirim.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void skripJembatanDisuntikkanSetelahHalamanSelesai() throws Exception {
        klien.onPageFinished(w, "https://web.example/");
        // The main looper is drained so that a posted script evaluation runs before the check.
        Bantu.jalankanMain(0);
        // JS_JEMBATAN is private, so it is read by reflection and compared with the last script
        // the WebView evaluated.
        Field js = MainActivity.class.getDeclaredField("JS_JEMBATAN");
        js.setAccessible(true);
        assertEquals(js.get(null), Bantu.bayang(w).getLastEvaluatedJavascript());
    }

    @Test
    public void rendererMatiMembuangWebViewDanMembuatUlangActivity() {
        // Returning true tells WebView the loss was handled; the WebView must already be destroyed
        // at this point.
        assertTrue(klien.onRenderProcessGone(w, null));
        assertTrue(Bantu.bayang(w).wasDestroyCalled());
        // After the looper runs, the activity is destroyed.
        Bantu.jalankanMain(0);
        assertTrue(a.isDestroyed());
    }
}
