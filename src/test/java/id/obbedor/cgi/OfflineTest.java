/*
 * Tests of the WebViewClient's offline handling. While the activity reports offline,
 * shouldInterceptRequest serves the app host's pages from the www/ assets and maps route aliases
 * to HTML files. API paths get a 503 JSON reply and unknown paths get a 404 page, while other
 * hosts and paths with ".." are left to the WebView. After Bantu.online is called, requests pass
 * through to the network. The tests also check how onReceivedError handles main-frame failures:
 * offline it retries once before showing an error page, online it shows the error page at once.
 */
package id.obbedor.cgi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class OfflineTest {
    /**
     * The activity, its WebView and that WebView's client are rebuilt by siapkan before each test,
     * so no state carries over between tests.
     */
    private MainActivity a;
    private WebView w;
    private WebViewClient klien;

    @Before
    public void siapkan() {
        a = Bantu.mulai();
        w = Bantu.webView(a);
        klien = Bantu.bayang(w).getWebViewClient();
    }

    /**
     * The true argument marks the request as main-frame, and the client's interception is called
     * directly without any real load.
     */
    private WebResourceResponse minta(String url) {
        return klien.shouldInterceptRequest(w, Bantu.permintaan(url, true));
    }

    private static byte[] isi(InputStream in) throws Exception {
        // try-with-resources closes the stream after all of its bytes are read.
        try (InputStream i = in) { return i.readAllBytes(); }
    }

    private byte[] aset(String nama) throws Exception {
        // The expected bytes come straight from the www/ assets, so every comparison is
        // byte-exact.
        return isi(a.getAssets().open("www/" + nama));
    }

    @Test
    public void offlineDisajikanDariAset() throws Exception {
        // A fresh activity is offline, so the root path is served as landing.html with status 200.
        WebResourceResponse r = minta("https://web.example/");
        assertEquals(200, r.getStatusCode());
        assertEquals("text/html", r.getMimeType());
        assertArrayEquals(aset("landing.html"), isi(r.getData()));
        assertArrayEquals(aset("order.html"), isi(minta("https://web.example/pesan").getData()));

        // Paths under /api are never served from assets, and offline they get a fixed 503 JSON
        // body.
        WebResourceResponse api = minta("https://web.example/api/x");
        assertEquals(503, api.getStatusCode());
        assertEquals("{\"ok\":false,\"offline\":true}", new String(isi(api.getData()), StandardCharsets.UTF_8));

        WebResourceResponse hilang = minta("https://web.example/tidak-ada");
        assertEquals(404, hilang.getStatusCode());
        assertTrue(new String(isi(hilang.getData()), StandardCharsets.UTF_8).contains("Halaman belum tersimpan"));

        // A null result means the WebView loads the request itself, which happens for a foreign
        // host and for a path containing "..".
        assertNull(minta("https://lain.example/"));
        assertNull(minta("https://web.example/../rahasia"));
    }

    @Test
    public void onlineDiserahkanKeJaringan() {
        Bantu.online(a);
        // Online, even the root is not intercepted.
        assertNull(minta("https://web.example/"));
    }

    @Test
    public void petaRuteOffline() throws Exception {
        // Each pair maps a requested path to the asset it must return, including aliases such as
        // /track and /masuk.
        String[][] peta = {
            {"/beranda", "landing.html"}, {"/admin", "index.html"}, {"/klien/tagihan", "klien.html"},
            {"/klien/login", "login.html"}, {"/portal", "index.html"}, {"/order", "order.html"},
            {"/lacak/AB123", "lacak.html"}, {"/track", "lacak.html"}, {"/masuk", "login.html"},
            {"/kredit-foto/2", "kredit-foto.html"},
            // tanpa ekstensi dan tanpa rute: dicoba versi .html
            {"/landing", "landing.html"},
        };
        for (String[] p : peta) {
            // The path is used as the assertion message so that a failing route is named.
            assertArrayEquals(p[0], aset(p[1]), isi(minta("https://web.example" + p[0]).getData()));
        }
        // folder → index.html di folder itu, yang tidak ada
        assertEquals(404, minta("https://web.example/foto/").getStatusCode());
    }

    @Test
    public void galatHalamanUtamaOfflineDimuatUlangSekaliLaluHalamanError() {
        // The last finished page becomes the target of the error page's retry link.
        klien.onPageFinished(w, "https://web.example/pesan");
        klien.onReceivedError(w, Bantu.permintaan("https://web.example/lacak", true), null);
        // The first offline main-frame error reloads the failed URL and does not load any error
        // HTML yet.
        assertEquals("https://web.example/lacak", Bantu.bayang(w).getLastLoadedUrl());
        assertNull(Bantu.bayang(w).getLastLoadDataWithBaseURL());

        // The second error on the same page gives up and loads the error HTML through
        // loadDataWithBaseURL.
        klien.onReceivedError(w, Bantu.permintaan("https://web.example/lacak", true), null);
        String html = Bantu.bayang(w).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<a href=\"https://web.example/pesan\">Coba Lagi</a>"));
    }

    @Test
    public void galatLainTidakDimuatUlang() {
        // sumber daya (bukan halaman utama) diabaikan
        klien.onReceivedError(w, Bantu.permintaan("https://web.example/ikon.png", false), null);
        // Errors on sub-resources load no error page.
        assertNull(Bantu.bayang(w).getLastLoadDataWithBaseURL());

        // online: langsung halaman error
        Bantu.online(a);
        klien.onReceivedError(w, Bantu.permintaan("https://web.example/lacak", true), null);
        // The last loaded URL is still the startup root, which shows there was no retry when
        // online.
        assertEquals("https://web.example/", Bantu.bayang(w).getLastLoadedUrl());
        assertTrue(Bantu.bayang(w).getLastLoadDataWithBaseURL().data.contains("Gagal memuat halaman"));
    }
}
