/*
 * Provides test helpers that drive the real activity under Robolectric. They launch it, find the
 * main WebView in its view tree, advance the main looper, mark the network as online, call the
 * page's JavaScript interfaces by reflection, answer the pending permission dialog, and build fake
 * web requests.
 */
package id.obbedor.cgi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

/** Bagian host untuk tes: start activity, cari WebView, buat permintaan seperti mesin web. */
final class Bantu {
    private Bantu() {}

    static MainActivity mulai() {
        // setup() runs the activity through create, start and resume, so its WebView and splash
        // are already attached.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** WebView pertama di pohon view (WebView utama). */
    static WebView webView(View v) {
        // This is a depth-first search in child order, returning the first WebView found or null
        // when there is none.
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                WebView w = webView(g.getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    static WebView webView(MainActivity a) {
        // The search starts from the decor view, so views added straight to the window, such as
        // the splash, are searched as well.
        return webView(a.getWindow().getDecorView());
    }

    static ShadowWebView bayang(WebView w) {
        return Shadows.shadowOf(w);
    }

    static void jalankanMain(long ms) {
        // This advances the paused main looper's clock by ms and runs every task due by then; 0
        // runs only tasks already due.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void online(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        // This adds the internet capability to the active network, so code that checks
        // connectivity sees the device as online.
        Shadows.shadowOf(cm.getNetworkCapabilities(cm.getActiveNetwork()))
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /** Panggil JavaScript interface seperti skrip halaman. */
    static Object panggil(WebView w, String antarmuka, String metode, Object... arg) throws Exception {
        Object o = bayang(w).getJavascriptInterface(antarmuka);
        // The first public method whose name matches is invoked, and overloads are not told apart.
        // The arguments must fit its parameter types, or invoke throws.
        for (Method m : o.getClass().getMethods()) {
            if (m.getName().equals(metode)) return m.invoke(o, arg);
        }
        throw new NoSuchMethodException(metode);
    }

    /** Jawab dialog izin yang menunggu seperti pengguna: semua dikabulkan atau ditolak; hasilnya izin yang diminta. */
    static String[] jawabIzin(Activity a, boolean beri) {
        // The next activity started for a result is taken to be the permission dialog, and it is
        // removed from the queue.
        Intent minta = Shadows.shadowOf(a).getNextStartedActivityForResult().intent;
        String[] nama = minta.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] hasil = new int[nama.length];
        // Every requested permission gets the same answer.
        Arrays.fill(hasil, beri ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // The result goes back as RESULT_OK with the standard extras, as the system dialog would
        // send it. The activity's permission callback then runs.
        Shadows.shadowOf(a).receiveResult(minta, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, nama)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, hasil));
        return nama;
    }

    static WebResourceRequest permintaan(final String url, final boolean utama) {
        // The request is always a GET, with no gesture, no headers and no redirect, so only the
        // URL and the main-frame flag vary.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return utama; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
