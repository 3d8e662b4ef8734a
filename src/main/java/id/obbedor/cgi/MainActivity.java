/*
 * Hosts one full-screen WebView that loads the app's web address, keeps links on the app host
 * inside it and hands other schemes and hosts to other apps. When the device reports no internet,
 * requests are answered from bundled www/ assets, and a main-frame load that fails is retried once
 * from those assets before an inline error page is shown. Pages get a small injected script plus
 * four JavaScript interfaces: sharing, camera photos returned as base64, saving blob/data
 * downloads and printing. Camera, file-chooser and permission flows store their pending callback
 * in a field, start an activity or OS permission request under a request code, and finish in
 * onActivityResult or onRequestPermissionsResult, which clears that field. Windows opened by pages
 * appear in a second WebView inserted into the same vertical layout, while the pull-to-refresh
 * wrapper around the main WebView is hidden.
 */
package id.obbedor.cgi;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All state lives in activity fields. onActivityResult and onRequestPermissionsResult pick a
 * branch by request code alone, so the RC_ constants below must stay distinct from one another.
 */
public class MainActivity extends Activity {

    /**
     * The main WebView. It is created in onCreate and wrapped by TarikSegar, and the back key
     * navigates its history. When the renderer dies it is destroyed and the activity is recreated.
     */
    private WebView w;
    /**
     * Non-null only while a popup WebView is attached and shown. tampilkanPopup sets it and
     * tutupPopup clears it, and onKeyDown checks it first so that back closes the popup before
     * touching the main page.
     */
    private WebView popup;
    /**
     * Horizontal progress bar placed under panelAtas. onProgressChanged shows it below 100
     * percent, and onProgressChanged or onPageFinished hides it.
     */
    private ProgressBar pb;
    /**
     * tampilkanPopup inserts the popup into this layout at the index of panelBawah, so the popup
     * takes the same slot as the refresh wrapper.
     */
    private LinearLayout akar;   // layout utama — popup ditambahkan & dilepas dari sini
    /**
     * Request codes for startActivityForResult. onActivityResult uses them to tell the document
     * picker apart from the two camera flows.
     */
    private static final int RC_FILE   = 4117;
    private static final int RC_KAMERA = 4118;
    private static final int RC_KAMERA_JS = 4119;   // kamera yang dibuka dari web (AndroidKamera.ambil)
    /**
     * Pending file-chooser callback from the page. It is answered with a Uri array, or with null
     * on cancel or failure, and then set to null in onActivityResult or in the catch block of
     * onShowFileChooser.
     */
    private ValueCallback<Uri[]> fileCb;
    private Uri     kameraUri;             // hasil foto (content URI)
    private File    kameraBerkas;          // file foto sementara (utk cleanup & baca base64)
    private String  jenisKameraJs = null;  // "user" (depan) atau jenis lain dari web

    // JS kecil yang disuntikkan ke halaman supaya link blob:/data: (unduhan dari situs)
    // bisa disimpan lewat AndroidBerkas, dan window.print() diteruskan ke AndroidCetak.
    private static final String JS_JEMBATAN =
        "(function(){"
        + "if(window.__rbaSiap)return;window.__rbaSiap=1;"
        + "function nm(u,n){"
        +   "if(n)return n;"
        +   "try{var p=String(u).split('?')[0].split('/').pop();"
        +     "if(p&&p.indexOf('blob:')!==0&&p.length<120)return p;}catch(e){}"
        +   "return 'unduhan-'+Date.now();}"
        + "function simpanUrl(u,n){"
        +   "try{fetch(u).then(function(r){return r.blob();}).then(function(b){"
        +     "var fr=new FileReader();fr.onload=function(){"
        +       "try{var d=String(fr.result);"
        +         "var m=(d.split(';')[0]||'').split(':')[1]||b.type||'';"
        +         "window.AndroidBerkas.simpan(nm(u,n),m,d.substring(d.indexOf(',')+1));"
        +       "}catch(e){}"
        +     "};fr.readAsDataURL(b);"
        +   "}).catch(function(){});"
        +   "}catch(e){}}"
        + "if(window.AndroidBerkas){"
        // 1) jangan biarkan situs merevoke blob sebelum sempat terbaca
        +   "try{var rev=URL.revokeObjectURL;"
        +     "URL.revokeObjectURL=function(u){"
        +       "try{setTimeout(function(){rev.call(URL,u);},60000);}catch(e){}};}catch(e){}"
        // 2) intersept .click() programatik (cara umum: buat <a>, klik)
        +   "try{var klik=HTMLAnchorElement.prototype.click;"
        +     "HTMLAnchorElement.prototype.click=function(){"
        +       "var h=this.getAttribute('href')||'';"
        +       "if(h.indexOf('blob:')===0||h.indexOf('data:')===0){"
        +         "simpanUrl(h,this.getAttribute('download'));return;"
        +       "}return klik.apply(this,arguments);};}catch(e){}"
        // 3) intersept klik user di link blob / data langsung
        +   "document.addEventListener('click',function(ev){"
        +     "try{var a=ev.target;"
        +       "while(a&&a.tagName!=='A'){a=a.parentNode;}"
        +       "if(!a)return;"
        +       "var h=a.getAttribute('href')||'';"
        +       "if(h.indexOf('blob:')===0||h.indexOf('data:')===0){"
        +         "ev.preventDefault();"
        +         "simpanUrl(h,a.getAttribute('download'));"
        +       "}"
        +     "}catch(e){}"
        +   "},true);"
        + "}"
        + "if(window.AndroidCetak){"
        +   "try{window.print=function(){"
        +     "try{window.AndroidCetak.cetak();}catch(e){}"
        +   "};}catch(e){}"
        + "}"
        + "})();";

    // permintaan izin lokasi dari web yang menunggu hasil izin OS
    private GeolocationPermissions.Callback lokasiCb;
    /**
     * Origin of the web page waiting on lokasiCb. It is passed back to invoke when the OS
     * permission result arrives, and an empty string is used if it is null.
     */
    private String lokasiOrigin;
    /**
     * Request code for the OS location permission dialog. It is used both for the request at
     * startup and for requests triggered by a page.
     */
    private static final int RC_LOKASI = 4123;

    // permintaan izin kamera dari web yang menunggu hasil izin OS
    private PermissionRequest izinWebCb;
    /**
     * Request code for the OS camera permission asked on behalf of a page. Only one pending web
     * request is held in izinWebCb at a time.
     */
    private static final int RC_IZIN_WEB = 4124;

    // ── URL ──────────────────────────────────────────────────────────────────
    private final String APP_URL  = "https://web.example/";
    private final String APP_HOST = "web.example";

    // Alamat tujuan tombol "Coba Lagi" di halaman error; ditimpa oleh URL http(s)
    // terakhir yang selesai dimuat (onPageFinished).
    private String homeUrl = APP_URL;

    /**
     * Created in onCreate around w. onPageFinished calls its selesai so that the refresh indicator
     * closes once a reload finishes.
     */
    private TarikSegar tarik;   // wrapper pull-to-refresh (muat ulang web)

    // ── PANEL SISTEM ─────────────────────────────────────────────────────────
    private View panelAtas;      // mengikuti inset status bar
    /**
     * Both panels start at height 0. pasangRuangAman resizes them to the status bar inset and to
     * the navigation bar or keyboard inset.
     */
    private View panelBawah;     // mengikuti inset nav bar

    // ── MODE OFFLINE ─────────────────────────────────────────────────────────
    // Saat perangkat offline, halaman disajikan dari aset APK (folder assets/www).
    private boolean sedangOffline = false;
    // offlineUrl = URL yang terakhir dimuat ulang dalam mode offline (anti-loop).
    private String  offlineUrl    = null;


    // ── CEK APAKAH URL INTERNAL ATAU EXTERNAL ────────────────────────────────
    /**
     * Mengembalikan true = buka di WebView (internal)
     * Mengembalikan false = buka di browser external
     */
    private boolean isInternal(String url) {
        try {
            String host = Uri.parse(url).getHost();
            // URLs with no host, such as mailto: or a bare path, are treated as external.
            if (host == null) return false;

            // Hapus www. untuk normalisasi
            if (host.startsWith("www.")) host = host.substring(4);

            // URL internal: host aplikasi dan subdomainnya
            return host.equals(APP_HOST)
                    || host.endsWith("." + APP_HOST);

        } catch (Exception e) {
            // Any parse failure is treated as external, so the URL leaves the WebView instead of
            // loading in it.
            return false;
        }
    }

    /**
     * Buka URL di aplikasi lain (browser, telepon, dll)
     */
    private void openExternal(String url) {
        // A null URL is ignored. If no installed app can handle the URL, the exception is
        // swallowed and nothing visible happens.
        if (url == null) return;
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK starts the target app in its own task rather than on top of this activity's
            // back stack.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (Exception ignored) {}
    }

    // ── HALAMAN ERROR ────────────────────────────────────────────────────────
    private void showError(String pesan) {
        // A null or whitespace-only description, such as the empty string passed from
        // onReceivedError, falls back to the default connection message.
        String kotak = (pesan == null || pesan.trim().isEmpty())
                ? "Periksa koneksi internet Anda, lalu coba lagi."
                : pesan;
        // The retry link points at homeUrl, the last http(s) page that finished loading. Tapping
        // it is an ordinary navigation, so it goes through shouldOverrideUrlLoading and the
        // offline logic again.
        String html = "<!DOCTYPE html><html><head>"
                + "<meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<style>"
                + "body{margin:0;background:#f8fafc;font-family:Roboto,'Segoe UI',Arial,sans-serif;"
                + "display:flex;align-items:center;justify-content:center;min-height:100vh;"
                + "text-align:center}"
                + ".box{max-width:340px;padding:24px}"
                + ".b{width:76px;height:76px;border-radius:16px;background:#d71920;color:#fff;"
                + "font-size:44px;font-weight:bold;display:flex;align-items:center;justify-content:center;"
                + "margin:0 auto 18px;font-family:Georgia,'Times New Roman',serif;"
                + "box-shadow:0 4px 14px rgba(215,25,32,.35)}"
                + "h2{margin:0 0 8px;color:#0f172a;font-size:18px}"
                + "p{margin:0 0 22px;color:#64748b;font-size:14px;line-height:1.6}"
                + "a{display:block;background:#d71920;color:#fff;text-decoration:none;"
                + "padding:13px;border-radius:10px;font-size:15px;font-weight:bold}"
                + "</style></head><body>"
                + "<div class=\"box\">"
                + "<div class=\"b\">B</div>"
                + "<h2>Gagal memuat halaman</h2>"
                + "<p>" + kotak + "</p>"
                + "<a href=\"" + homeUrl + "\">Coba Lagi</a>"
                + "</div></body></html>";
        // The page loads with no http base, so onPageFinished does not treat its URL as http and
        // homeUrl keeps pointing at the real page.
        w.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    // ── ON CREATE ────────────────────────────────────────────────────────────
    @Override
    protected void onCreate(Bundle s) {
        // The window flags are set right after super.onCreate and before setContentView, so the
        // first layout already draws edge to edge.
        super.onCreate(s);

        layarPenuh();

        // ── LAYOUT UTAMA (vertical) ───────────────────────────────────────────
        LinearLayout root = new LinearLayout(this);
        // The vertical order is: status panel, progress bar, refresh wrapper (or popup),
        // navigation panel. The order of the addView calls below creates it.
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        // White filler behind the status bar. Its height comes from the top inset in
        // pasangRuangAman.
        panelAtas = new View(this);
        panelAtas.setBackgroundColor(Color.WHITE);
        // Starts at height 0. aturTinggi sets the real height on the first inset pass.
        root.addView(panelAtas, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0));

        // ── PROGRESS BAR di bawah status bar ──────────────────────────────────
        pb = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // A maximum of 100 matches the percent that onProgressChanged receives.
        pb.setMax(100);
        // Hidden until the first progress callback below 100.
        pb.setVisibility(View.GONE);

        // ── WEBVIEW ───────────────────────────────────────────────────────────
        w = new WebView(this);

        // Only the main WebView gets database, zoom and wide-viewport settings. Popups get the
        // smaller set in siapkanWebView.
        WebSettings ws = w.getSettings();
        // JavaScript is required for the injected JS_JEMBATAN script and for the interface objects
        // added below.
        ws.setJavaScriptEnabled(true);
        ws.setGeolocationEnabled(true);
        if (Build.VERSION.SDK_INT < 24) {                        // <24 butuh path database lokasi eksplisit
            ws.setGeolocationDatabasePath(getFilesDir().getPath());
        }
        // DOM storage lets pages keep localStorage and sessionStorage data.
        ws.setDomStorageEnabled(true);
        ws.setDatabaseEnabled(true);
        // Pages may start audio or video without a user tap.
        ws.setMediaPlaybackRequiresUserGesture(false);
        ws.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Multiple windows together with automatic window opening route target=_blank links and
        // window.open calls to onCreateWindow instead of loading them in place.
        ws.setSupportMultipleWindows(true);
        ws.setJavaScriptCanOpenWindowsAutomatically(true);
        // Together with useWideViewPort, pages without a viewport meta tag are laid out wide and
        // zoomed out to fit the screen.
        ws.setLoadWithOverviewMode(true);
        ws.setUseWideViewPort(true);
        ws.setBuiltInZoomControls(true);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        ws.setDisplayZoomControls(false);

        // Pasang JavaScript bridge
        w.addJavascriptInterface(new Bridge(), "AppShare");
        // Every page loaded in w can call these objects. Only methods marked @JavascriptInterface
        // are reachable from script.
        w.addJavascriptInterface(new Kamera(), "AndroidKamera");
        w.addJavascriptInterface(new Berkas(), "AndroidBerkas");
        // Cetak is bound to w, so window.print on the main page prints w. Popups get their own
        // Cetak bound to the popup.
        w.addJavascriptInterface(new Cetak(w), "AndroidCetak");

        // ── WEB VIEW CLIENT ───────────────────────────────────────────────────
        w.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView v, String url) {
                // A null URL is consumed, so the WebView does nothing with it.
                if (url == null) return true;

                // ── 1. Skema non-http (tel:, mailto:, whatsapp:, dll) ──
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    // Non-http schemes such as tel:, mailto: or intent-style links go to other
                    // apps, and the WebView does not try to load them.
                    openExternal(url);
                    return true;
                }

                // ── 2. URL INTERNAL → biarkan WebView buka sendiri ──
                if (isInternal(url)) {
                    // Returning false lets the WebView load the internal URL itself.
                    return false;
                }

                // ── 3. URL EXTERNAL → buka di aplikasi lain ──
                openExternal(url);
                // The external http(s) URL is consumed here after handing it to another app, so
                // the current page stays on screen.
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                // The request-based overload only forwards the URL string, so both API paths
                // follow the same three-step rule.
                return shouldOverrideUrlLoading(v, r.getUrl().toString());
            }

            @Override
            public void onPageFinished(WebView v, String url) {
                SplashLayar.halamanSelesai();
                // Hides the bar in case the last progress callback stayed below 100.
                if (pb != null) pb.setVisibility(View.GONE);

                // Halaman http(s) yang selesai dimuat jadi tujuan tombol "Coba Lagi"
                if (url != null && url.startsWith("http")) homeUrl = url;
                // Clearing the offline retry marker after any finished page means a later failure
                // of the same URL can again get one offline retry.
                offlineUrl = null;

                // Reset pull-to-refresh (halaman selesai dimuat / reload kelar)
                if (tarik != null) tarik.selesai();

                // The script runs again after every finished page. Its window.__rbaSiap guard
                // keeps it from patching the same document twice.
                pasangJs(v);
            }

            /**
             * Saat perangkat offline, permintaan dijawab dari aset lokal (www/).
             * Error apa pun di sini diabaikan supaya WebView memuat seperti biasa.
             */
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest rq) {
                // WebView calls this off the UI thread for every request, including subresources.
                // Any exception returns null so the normal network load proceeds.
                try {
                    if (rq == null || rq.getUrl() == null) return null;
                    String reqUrl = rq.getUrl().toString();
                    // While online every request goes to the network, and the asset lookup is
                    // skipped entirely.
                    if (adaInternet()) return null;
                    // Returns null for other hosts or unmapped paths, and those requests fall
                    // through to the network.
                    WebResourceResponse r = sajikanOffline(reqUrl);
                    if (r != null) {
                        // Records that at least one response came from assets.
                        sedangOffline = true;
                        return r;
                    }
                    return null;
                } catch (Throwable t) {
                    return null;
                }
            }

            // Legacy callback. It is ignored from API 23 on, where the WebResourceRequest overload
            // below handles errors.
            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView v, int code, String desc, String failUrl) {
                // Versi lama (< API 23) saja; hanya error halaman utama yang ditangani
                if (Build.VERSION.SDK_INT >= 23) return;
                // Only errors for the page currently shown count, because subresource failures
                // carry a different failing URL. If the WebView has no URL yet, any failure
                // counts.
                if (v.getUrl() != null && (failUrl == null || !failUrl.equals(v.getUrl()))) return;
                keModeOffline(v, failUrl != null ? failUrl : v.getUrl(), desc);
            }

            @Override
            public void onReceivedError(WebView v, WebResourceRequest rq, WebResourceError e) {
                // Hanya halaman utama yang bikin layar blank; resource lain (ikon dll) diabaikan
                if (rq == null || !rq.isForMainFrame()) return;
                // An empty description makes showError use its default message.
                String d = (e != null && e.getDescription() != null)
                        ? e.getDescription().toString() : "";
                // Uses the request URL so the offline retry reloads exactly the address that
                // failed.
                String fail = (rq.getUrl() != null) ? rq.getUrl().toString() : v.getUrl();
                // Either reloads the page once from assets while offline, or shows the error page.
                keModeOffline(v, fail, d);
            }

            // ── PROSES RENDERER MATI → BUANG WEBVIEW LAMA & RECREATE ACTIVITY ─────
            @Override
            public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d) {
                // The dead WebView is blanked and destroyed before recreating. Each step has its
                // own catch so that one failure does not skip the next.
                try {
                    if (v != null) {
                        try { v.loadUrl("about:blank"); } catch (Throwable x) {}
                        try { v.destroy(); } catch (Throwable x) {}
                    }
                } catch (Throwable ignored) {}
                try {
                    // recreate runs onCreate again, which builds a new WebView and loads APP_URL,
                    // so the page the user was on is not restored.
                    runOnUiThread(new Runnable() {
                        @Override public void run() { try { recreate(); } catch (Throwable t) {} }
                    });
                } catch (Throwable t) {}
                // Returning true tells WebView the app handled the renderer loss, which keeps the
                // app process alive.
                return true;
            }
        });

        // ── CHROME CLIENT ─────────────────────────────────────────────────────
        w.setWebChromeClient(new WebChromeClient() {

            // Izin lokasi untuk web: langsung dijawab bila izin OS sudah ada,
            // selain itu callback disimpan dan izin OS diminta.
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback cb) {
                // The third argument false means the WebView does not remember the decision, so
                // each origin asks again on later prompts.
                if (izinLokasiAda()) {
                    cb.invoke(origin, true, false);
                } else {
                    // Only the latest pending prompt is kept. onRequestPermissionsResult answers
                    // it and then clears both fields.
                    lokasiCb = cb;
                    lokasiOrigin = origin;
                    // Does nothing if permission arrived in the meantime. Otherwise the OS dialog
                    // result arrives under RC_LOKASI.
                    mintaIzinLokasi();
                }
            }

            @Override
            public void onPermissionRequest(PermissionRequest r) {
                // Camera requests from the main page and from popups go through the same handler.
                tanganiIzinWeb(r);
            }

            // Jendela baru (target="_blank" / window.open) dibuka di WebView "popup"
            @Override
            public boolean onCreateWindow(WebView v, boolean dialog, boolean user, Message m) {
                try {
                    // This local variable shadows the popup field. The field is assigned only in
                    // tampilkanPopup, once the new window navigates to or finishes an internal
                    // http URL.
                    WebView popup = new WebView(MainActivity.this);
                    // Gives the popup JavaScript and the same four interfaces before any page
                    // loads in it.
                    siapkanWebView(popup);
                    // The popup's chrome client only handles permission requests and
                    // window.close(). It has no file chooser, geolocation prompt or progress
                    // handling.
                    popup.setWebChromeClient(new WebChromeClient() {
                        @Override public void onPermissionRequest(PermissionRequest r) { tanganiIzinWeb(r); }
                        // A page calling window.close() inside the popup removes and destroys it
                        // and brings the main WebView back.
                        @Override public void onCloseWindow(WebView win) { tutupPopup(); }
                    });
                    popup.setWebViewClient(new WebViewClient() {
                        @Override public boolean shouldOverrideUrlLoading(WebView wv, String url) {
                            // Skema non-http (tel:, mailto:, dll) atau URL http(s) luar host aplikasi → aplikasi lain
                            if (url != null && (!url.startsWith("http") || !isInternal(url))) {
                                // Non-http schemes and hosts outside the app open in another app.
                                // In that case the popup is never shown.
                                openExternal(url);
                                return true;
                            }
                            if (url != null && url.startsWith("http")) {
                                // The popup is attached and shown before its internal page loads.
                                // Returning false then lets it load in the popup.
                                tampilkanPopup(wv, url);
                            }
                            return false;
                        }
                        @Override public boolean shouldOverrideUrlLoading(WebView wv, WebResourceRequest r) {
                            return shouldOverrideUrlLoading(wv, r.getUrl().toString());
                        }
                        // Re-injects the bridge script into each popup page so blob downloads and
                        // window.print work there too.
                        @Override public void onPageFinished(WebView wv, String url) {
                            pasangJs(wv);
                            if (url != null && url.startsWith("http")) {
                                // This covers loads that did not pass through
                                // shouldOverrideUrlLoading. tampilkanPopup adds the view only
                                // while it has no parent, so calling it from both callbacks
                                // attaches it once.
                                tampilkanPopup(wv, url);
                            }
                        }
                    });
                    ((WebView.WebViewTransport) m.obj).setWebView(popup);
                    m.sendToTarget();
                    // Returning true tells WebView a window was created. The catch returns false,
                    // so window.open fails on the page side.
                    return true;
                } catch (Exception e) { return false; }
            }

            @Override
            public void onCloseWindow(WebView win) {
                // Only closes the window currently held in the popup field. Other windows are
                // ignored.
                if (win != null && win == popup) tutupPopup();
            }

            @Override
            public void onProgressChanged(WebView v, int p) {
                if (pb == null) return;
                // At 100 percent the bar hides. Below that it shows with the new value.
                if (p >= 100) {
                    pb.setVisibility(View.GONE);
                } else {
                    pb.setProgress(p);
                    pb.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public boolean onShowFileChooser(WebView view,
                    ValueCallback<Uri[]> cb, FileChooserParams fp) {
                // Stored before either branch, because both the camera and the picker results are
                // delivered to this callback in onActivityResult.
                fileCb = cb;
                // File input ber-atribut capture untuk gambar -> buka KAMERA (bukan picker)
                if (fp != null && fp.isCaptureEnabled() && mintaGambar(fp)
                        && bukaKamera(RC_KAMERA, null)) {
                    // The camera started under RC_KAMERA, so the photo URI comes back through the
                    // RC_KAMERA branch of onActivityResult.
                    return true;
                }
                try {
                    // Falls back to the system picker built from the page's accept types. A null
                    // fp or a missing picker app lands in the catch block.
                    startActivityForResult(fp.createIntent(), RC_FILE);
                    return true;
                } catch (Exception e) {
                    // The page is told the choice ended with no files, and the callback is cleared
                    // so it cannot be answered twice.
                    if (fileCb != null) { fileCb.onReceiveValue(null); fileCb = null; }
                    // Returning false tells WebView no chooser was shown.
                    return false;
                }
            }
        });

        // ── DOWNLOAD LISTENER ─────────────────────────────────────────────────
        // Unduhan biasa diserahkan ke aplikasi lain (browser)
        w.setDownloadListener((url, ua, cd, mime, len) -> {
            // Ordinary http downloads go to another app. Downloads from blob: and data: links are
            // caught by the injected script and saved through AndroidBerkas instead.
            openExternal(url);
        });

        // ── SUSUN LAYAR ───────────────────────────────────────────────────────
        int tinggiProgres = Math.round(4 * getResources().getDisplayMetrics().density);
        // The progress bar is 4 dp tall, converted to pixels with the screen density. Example:
        // density 2.75 gives round(11.0) = 11 px.
        root.addView(pb, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, tinggiProgres));

        // Pull-to-refresh membungkus WebView utama
        tarik = new TarikSegar(this, w);
        // Height 0 with weight 1 makes the wrapper fill all the space left between the progress
        // bar and panelBawah.
        root.addView(tarik, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        panelBawah = new View(this);
        // The navigation bar area is filled with this dark green, while the status area stays
        // white.
        panelBawah.setBackgroundColor(Color.parseColor("#051609"));
        root.addView(panelBawah, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0));

        // Popups are added to this same root, in place of the refresh wrapper above the bottom panel.
        akar = root;
        setContentView(root);

        SplashLayar.pasang(this, 700);

        // Keyboard mengecilkan area konten (adjustResize)
        try { getWindow().setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); } catch (Throwable ignored) {}

        // The inset listener is installed after setContentView so that requestApplyInsets reaches
        // an attached view tree.
        pasangRuangAman(root);
        // Posting runs the status icon setup after the first layout, once the decor view has its
        // system UI state.
        root.post(new Runnable() { public void run() { terangStatusBar(); } });

        // ── IZIN LOKASI ───────────────────────────────────────────────────────
        mintaIzinLokasi();

        // ── MUAT HALAMAN ──────────────────────────────────────────────────────
        w.loadUrl(APP_URL);
    }

    // ── CEK INTERNET ─────────────────────────────────────────────────────────
    /**
     * API 23+: jaringan aktif dengan NET_CAPABILITY_INTERNET; sebelumnya NetworkInfo.
     * Bila ConnectivityManager tidak ada atau terjadi error, dianggap online.
     */
    private boolean adaInternet() {
        // Any failure counts as online, so a broken connectivity check never forces the asset
        // path.
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            // If the service is missing, the device is treated as online.
            if (cm == null) return true;
            if (Build.VERSION.SDK_INT >= 23) {
                Network n = cm.getActiveNetwork();
                // With no active network at all, the device is reported offline.
                if (n == null) return false;
                NetworkCapabilities c = cm.getNetworkCapabilities(n);
                // The active network must declare internet capability. Networks without it, such
                // as a local-only Wi-Fi, count as offline.
                return c != null
                    && c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            }
            // Before API 23 the legacy NetworkInfo connected flag decides.
            NetworkInfo al = cm.getActiveNetworkInfo();      // deprecated, API < 23
            return al != null && al.isConnected();
        } catch (Throwable t) { return true; }
    }

    // ── MODE OFFLINE: LAYANI DARI ASET LOKAL ─────────────────────────────────

    /** Tebak tipe MIME dari ekstensi berkas. */
    private String mimeBerkas(String nama) {
        // Matching is case-insensitive on the file suffix. Example: www/css/App.CSS gives
        // text/css.
        String n = nama.toLowerCase();
        if (n.endsWith(".html") || n.endsWith(".htm")) return "text/html";
        if (n.endsWith(".css")) return "text/css";
        if (n.endsWith(".js")) return "application/javascript";
        if (n.endsWith(".json")) return "application/json";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".webp")) return "image/webp";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".svg")) return "image/svg+xml";
        if (n.endsWith(".ico")) return "image/x-icon";
        if (n.endsWith(".woff2")) return "font/woff2";
        if (n.endsWith(".woff")) return "font/woff";
        if (n.endsWith(".ttf")) return "font/ttf";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".mp4")) return "video/mp4";
        // Unknown suffixes are served as generic binary, so sajikanOffline passes them without a
        // text encoding.
        return "application/octet-stream";
    }

    /**
     * Terjemahkan URL jadi path aset di dalam www/. Beberapa rute halaman dipetakan
     * ke berkas HTML tertentu; path lain dipakai apa adanya. null = tidak dilayani.
     */
    private String berkasOffline(String url) {
        // Works only on the URL path, so query strings and fragments never affect which asset is
        // picked.
        try {
            Uri u = Uri.parse(url);
            String path = u.getPath();
            // An empty path is treated as the site root.
            if (path == null || path.length() == 0) path = "/";
            // cegah path-traversal
            if (path.indexOf("..") >= 0) return null;
            // Panggilan API tidak dilayani dari aset
            if (path.startsWith("/api/")) return null;

            // Pemetaan alamat
            String map;
            // The branches are checked in order, so the first match wins. Example: /klien/portal
            // contains portal, so it skips the klien.html branch and matches the later equality
            // check, which gives index.html. /klien/riwayat gives klien.html.
            if (path.equals("/") || path.equals("/beranda") || path.equals("/home"))
                map = "/landing.html";
            else if (path.equals("/admin") || path.equals("/dashboard") || path.equals("/index.html"))
                map = "/index.html";
            else if (path.startsWith("/klien") && !(path.contains("login") || path.contains("masuk") || path.contains("portal")))
                map = "/klien.html";
            else if (path.equals("/app") || path.equals("/client") || path.equals("/portal") || path.equals("/klien/portal"))
                map = "/index.html";
            else if (path.equals("/pesan") || path.equals("/order"))
                map = "/order.html";
            else if (path.startsWith("/lacak") || path.startsWith("/track"))
                map = "/lacak.html";
            else if (path.equals("/login") || path.equals("/masuk") || path.startsWith("/klien/login") || path.startsWith("/klien/masuk"))
                map = "/login.html";
            else if (path.startsWith("/kredit-foto"))
                map = "/kredit-foto.html";
            else
                map = null; // path lain dipakai apa adanya

            // Unmapped paths keep their own name. Example: /css/app.css gives www/css/app.css, and
            // /docs/ gives www/docs/index.html.
            if (map != null) path = map;
            // The result is a path relative to the APK assets root, always under www/.
            return "www" + (path.endsWith("/") ? path + "index.html" : path);
        } catch (Throwable t) { return null; }
    }

    /**
     * Buat WebResourceResponse dari teks (mis. error 404/503).
     */
    private WebResourceResponse jawabanOffline(int kode, String ctype, String isi) {
        // The no-store header keeps these offline replies from being cached in place of the real
        // pages once the network is back.
        try {
            Map<String, String> hdr = new HashMap<String, String>();
            hdr.put("Cache-Control", "no-store");
            // The body text is encoded as UTF-8 to match the declared charset. Only status 200
            // gets the reason phrase OK.
            return new WebResourceResponse(
                    ctype, "utf-8", kode, kode==200 ? "OK" : "Error", hdr,
                    new ByteArrayInputStream(isi.getBytes("UTF-8")));
        } catch (Throwable t) { return null; }
    }

    /**
     * Sajikan satu URL dari aset lokal (folder www/). null = biarkan WebView
     * memuatnya sendiri.
     */
    private WebResourceResponse sajikanOffline(String url) {
        // Only called from shouldInterceptRequest while offline. A null result means the WebView
        // tries the network as usual.
        if (url == null) return null;
        try {
            Uri u = Uri.parse(url);
            String host = Uri.parse(APP_URL).getHost();
            // Requests to other hosts, such as CDN scripts, are not answered from assets. URLs
            // without a host pass this check.
            if (u.getHost() != null && host != null && !u.getHost().equalsIgnoreCase(host)) return null;
            String path = u.getPath() == null ? "/" : u.getPath();
            // While offline, API calls get an immediate 503 JSON reply with an offline flag
            // instead of a network timeout. This check runs before berkasOffline, which would
            // return null for /api/ paths anyway.
            if (path.startsWith("/api/")) return jawabanOffline(503, "application/json",
                   "{\"ok\":false,\"offline\":true}");

            String rel = berkasOffline(url);
            // A null here covers paths containing .. and any parse failure.
            if (rel == null) return null;

            // A missing asset makes open throw, which leaves in as null for the next checks.
            InputStream in = null;
            try { in = getAssets().open(rel); } catch (Throwable t) {}
            // tanpa ekstensi → coba versi .html
            if (in == null && rel.substring(rel.lastIndexOf('/')+1).indexOf('.') < 0) {
                // Only a last path segment without a dot gets this retry. Example: www/about first
                // tries www/about, then www/about.html.
                try { in = getAssets().open(rel + ".html"); } catch (Throwable t) {}
            }
            // A page that is absent from the assets gets a small 404 page in place of the
            // browser's own error.
            if (in == null) return jawabanOffline(404, "text/html",
                "<!doctype html><meta name=viewport content='width=device-width,initial-scale=1'><div style='font-family:system-ui,sans-serif;padding:28px 20px;color:#12240f'><h3 style='margin:0 0 8px'>Halaman belum tersimpan</h3><p style='color:#5b6b5f;font-size:14px;line-height:1.5'>Halaman ini belum ada di dalam aplikasi. Silakan sambungkan internet lalu buka lagi.</p></div>");
            // The MIME type comes from the asset actually found, so an added .html suffix gives
            // text/html.
            String mime = mimeBerkas(rel);
            boolean teks = mime.startsWith("text/") || mime.contains("javascript") || mime.contains("json") || mime.contains("svg");
            Map<String,String> hdr = new HashMap<String,String>();
            hdr.put("Cache-Control", "no-store");
            // The asset stream is handed to WebView, which reads it and closes it.
            return new WebResourceResponse(mime, teks?"utf-8":"binary", 200, "OK", hdr, in);
        } catch (Throwable t) { return null; }
    }

    /**
     * Saat halaman utama gagal dimuat dan perangkat offline, muat ulang URL itu
     * sekali (dilayani dari aset lokal); selain itu tampilkan halaman error.
     */
    private void keModeOffline(WebView v, String fail, String desc) {
        // Guarded so the offline reload happens at most once per failing URL until a page finishes
        // and clears offlineUrl.
        try {
            if (fail != null && !adaInternet() && !fail.equals(offlineUrl)) {
                offlineUrl = fail;
                sedangOffline = true;
                // Reloading the same URL lets shouldInterceptRequest serve it from assets now that
                // the device counts as offline.
                v.loadUrl(fail);
                return;
            }
        } catch (Throwable ignored) {}
        // Reached when online, when the URL is null, on the second failure of the same URL, or on
        // an exception.
        showError(desc);
    }

    // ── FULLSCREEN EDGE-TO-EDGE ──────────────────────────────────────────────
    /**
     * Status bar & nav bar transparan; konten digambar di belakangnya dan
     * panelAtas/panelBawah mengisi area inset.
     */
    @SuppressWarnings("deprecation")
    private void layarPenuh() {
        // Every window call sits in one try, so a device that rejects a flag leaves the remaining
        // settings unapplied but does not crash.
        try {
            Window win = getWindow();
            // The status bar is made transparent so the white panelAtas shows through it.
            win.setStatusBarColor(Color.TRANSPARENT);
            // The navigation bar colour is cleared only from API 26 on. Below that, only the
            // status bar is made transparent.
            if (Build.VERSION.SDK_INT >= 26) win.setNavigationBarColor(Color.TRANSPARENT);

            if (Build.VERSION.SDK_INT >= 29) {
                // Turns off the automatic scrim the system may draw behind transparent bars, so
                // panel colours show unchanged.
                win.setNavigationBarContrastEnforced(false);
                win.setStatusBarContrastEnforced(false);
            }

            if (Build.VERSION.SDK_INT >= 30) {
                // API 30 and above use WindowInsetsController. Older versions use the legacy
                // system UI flags below.
                penuhBaru(win);
            } else {
                // LAYOUT_STABLE together with LAYOUT_FULLSCREEN draws content under the status bar
                // while keeping inset values steady. The light flag makes status icons dark on the
                // white panel.
                int ui = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;     // ikon status bar gelap
                // From API 26 the content also extends under the navigation bar.
                if (Build.VERSION.SDK_INT >= 26) ui |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
                win.getDecorView().setSystemUiVisibility(ui);
            }

            // Konten boleh masuk ke area notch di sisi pendek layar
            if (Build.VERSION.SDK_INT >= 28) {
                // Lets the window extend into a cutout on the short edges. The cutout size is then
                // included in the top inset on API 30 and above.
                WindowManager.LayoutParams lp = win.getAttributes();
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                win.setAttributes(lp);
            }
        } catch (Throwable ignored) {}
    }

    private void penuhBaru(Window win) {
        // Android 11+: edge-to-edge tanpa menyembunyikan bar, ikon status bar gelap
        win.setDecorFitsSystemWindows(false);
        WindowInsetsController c = win.getInsetsController();
        if (c != null) {
            // The mask and the value are the same flag, so only the light-status-bar bit is set
            // and other appearance bits stay as they are.
            c.setSystemBarsAppearance(
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
        }
    }

    // ── SELALU IKON GELAP ────────────────────────────────────────────────────
    /** Ikon status bar (jam, sinyal, baterai) dibuat gelap. */
    @SuppressWarnings("deprecation")
    private void terangStatusBar() {
        // Called after the first layout and on each focus gain, so the dark icons are set again
        // after the system changes bar appearance.
        try {
            Window win = getWindow();
            if (Build.VERSION.SDK_INT >= 30) {
                // Uses the same controller call as penuhBaru.
                WindowInsetsController c = win.getInsetsController();
                if (c != null)
                    c.setSystemBarsAppearance(
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
            }
            // Android 6+: pastikan flag light-status-bar tetap ON (ikon gelap)
            if (Build.VERSION.SDK_INT >= 23) {
                // The existing flags are read and the light bit is added, so the layout flags set
                // by layarPenuh are kept.
                View dv = win.getDecorView();
                int ui = dv.getSystemUiVisibility();
                ui |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                dv.setSystemUiVisibility(ui);
            }
        } catch (Throwable ignored) {}
    }

    // Terapkan ulang ikon gelap setiap window kembali fokus
    @Override
    public void onWindowFocusChanged(boolean fokus) {
        super.onWindowFocusChanged(fokus);
        // Runs only when focus is gained, for example after returning from the camera or a dialog.
        if (fokus) terangStatusBar();
    }

    /**
     * panelAtas & panelBawah diberi tinggi sesuai inset status/nav bar (dan
     * keyboard di Android 11+); inset kiri/kanan jadi padding layout.
     */
    @SuppressWarnings("deprecation")
    private void pasangRuangAman(final View akar) {
        try {
            // The listener runs on every inset change, including keyboard show and hide, and
            // resizes the panels each time.
            akar.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override public WindowInsets onApplyWindowInsets(View v, WindowInsets wi) {
                    int kiri, top, kanan, bot;
                    if (Build.VERSION.SDK_INT >= 30) {
                        // On API 30 and above the keyboard height is folded into the bottom value.
                        int[] s = ukuranInsetBaru(wi);
                        kiri = s[0]; top = s[1]; kanan = s[2]; bot = s[3];
                    } else {
                        // Before API 30 only system window insets are read. The keyboard is
                        // handled there by the SOFT_INPUT_ADJUST_RESIZE mode set in onCreate.
                        kiri = wi.getSystemWindowInsetLeft();
                        top  = wi.getSystemWindowInsetTop();
                        kanan = wi.getSystemWindowInsetRight();
                        bot  = wi.getSystemWindowInsetBottom();
                    }

                    // Panel heights replace padding at top and bottom, so the panel colours fill
                    // the bar areas.
                    aturTinggi(panelAtas,   top);
                    aturTinggi(panelBawah,  bot);

                    // Left and right insets, for example from a landscape cutout or side
                    // navigation bar, become horizontal padding on the root layout.
                    v.setPadding(kiri, 0, kanan, 0);

                    // The insets are returned unchanged rather than consumed.
                    return wi;
                }
            });
            // Triggers the first inset pass right away instead of waiting for the next system
            // change.
            akar.requestApplyInsets();
        } catch (Throwable ignored) {}
    }

    /**
     * Android 11+: inset system bar + cutout; bawah = yang terbesar antara bar dan keyboard.
     */
    private int[] ukuranInsetBaru(WindowInsets wi) {
        // Index order is left, top, right, bottom, the same order pasangRuangAman reads.
        final int[] hasil = new int[4];
        Insets bar =
                wi.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        Insets ime = wi.getInsets(WindowInsets.Type.ime());
        // Example: navigation bar 48 px and keyboard open at 780 px gives 780, so panelBawah grows
        // and lifts the page above the keyboard. With the keyboard closed the IME inset is 0 and
        // the bottom is 48.
        int bawah = ime.bottom > bar.bottom ? ime.bottom : bar.bottom;
        hasil[0] = bar.left;
        hasil[1] = bar.top;
        hasil[2] = bar.right;
        hasil[3] = bawah;
        return hasil;
    }

    private void aturTinggi(View v, int tinggi) {
        // Null-safe, because the listener can in principle fire before the panels exist.
        if (v == null) return;
        try {
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            // Only changes real height differences, because setLayoutParams requests a new layout
            // each time it is called.
            if (lp != null && lp.height != tinggi) {
                lp.height = tinggi;
                v.setLayoutParams(lp);
            }
        } catch (Throwable ignored) {}
    }

    // ── BACK BUTTON + popup -------------------------------------------------
    @Override
    public boolean onKeyDown(int code, KeyEvent e) {
        // Popup sedang terbuka → tutup dulu
        if (code == KeyEvent.KEYCODE_BACK && popup != null) {
            // The popup is closed first and the key is consumed, so the main page's history is not
            // touched.
            tutupPopup();
            return true;
        }
        // Halaman web bisa mundur → mundur halaman (tidak langsung keluar)
        if (code == KeyEvent.KEYCODE_BACK && w != null && w.canGoBack()) {
            // Goes back in the main WebView history before letting the activity finish.
            w.goBack();
            return true;
        }
        // With nothing to close and no history, the default handling ends the activity.
        return super.onKeyDown(code, e);
    }

    // ── HASIL PEMILIH FILE / KAMERA ──────────────────────────────────────────
    @Override
    protected void onActivityResult(int rc, int res, Intent d) {
        // ── Kamera yang dibuka dari web ──
        if (rc == RC_KAMERA_JS) {
            // A photo counts only if the result is OK and the temporary file exists. Otherwise
            // null is passed and the page receives an empty string.
            Uri fu = (res == RESULT_OK && kameraUri != null
                    && kameraBerkas != null && kameraBerkas.exists()) ? kameraUri : null;
            kirimFotoJs(fu);                       // dikirim ke web sebagai base64
            // The camera fields are cleared after every result, so a later capture never reuses an
            // old file or URI.
            kameraUri = null;
            kameraBerkas = null;
            jenisKameraJs = null;
            return;
        }
        // ── Kamera dari file chooser ──
        if (rc == RC_KAMERA) {
            // Only answered if a file chooser is still waiting. The camera fields are cleared
            // either way.
            if (fileCb != null) {
                Uri[] hasil = null;
                if (res == RESULT_OK && kameraUri != null
                        && kameraBerkas != null && kameraBerkas.exists()) {
                    // The page receives the content URI that the camera wrote into.
                    hasil = new Uri[]{ kameraUri };
                }
                // A null array tells the page the choice was cancelled.
                fileCb.onReceiveValue(hasil);
                fileCb = null;
            }
            kameraUri = null;
            kameraBerkas = null;
            return;
        }
        // ── Pemilih dokumen bawaan ──
        if (rc == RC_FILE) {
            if (fileCb != null) {
                // parseResult converts the picker's result intent into URIs. A cancelled picker or
                // missing data gives null.
                Uri[] hasil = (res == RESULT_OK && d != null)
                        ? WebChromeClient.FileChooserParams.parseResult(res, d) : null;
                // The callback is answered and then cleared, so a later result cannot reach the
                // same callback.
                fileCb.onReceiveValue(hasil);
                fileCb = null;
            }
            return;
        }
        // Any other request code goes to the default handling.
        super.onActivityResult(rc, res, d);
    }

    // ── Apakah input file menerima gambar? ──────────────────────────────────
    private boolean mintaGambar(WebChromeClient.FileChooserParams fp) {
        try {
            String[] tipe = fp.getAcceptTypes();
            if (tipe == null || tipe.length == 0) return true; // tanpa accept -> anggap boleh gambar
            for (String t : tipe) {
                if (t == null || t.length() == 0 || t.equals("*/*")) return true;
                if (t.startsWith("image/")) return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Returns false without starting anything when no camera app resolves or any step throws, and
     * clears the camera fields in both cases.
     */
    private boolean bukaKamera(int rcOut, String jenis) {
        try {
            // Foto sementara disimpan di folder "kamera" milik aplikasi
            File dir = getExternalFilesDir("kamera");
            if (dir == null) dir = new File(getFilesDir(), "kamera");
            if (!dir.exists()) dir.mkdirs();

            // Sisakan paling banyak 12 foto lama
            bersihkanKamera(dir);

            // A millisecond timestamp keeps names distinct between captures.
            kameraBerkas = new File(dir, "foto_" + System.currentTimeMillis() + ".jpg");

            // content URI lewat authority <paket>.foto
            kameraUri = Uri.parse("content://" + getPackageName() + ".foto/"
                    + kameraBerkas.getName());

            Intent ci = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // EXTRA_OUTPUT makes the camera app write the full image to the URI instead of
            // returning a thumbnail.
            ci.putExtra(MediaStore.EXTRA_OUTPUT, kameraUri);
            // Read and write grants let the camera app open the URI.
            ci.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // ClipData agar izin URI ikut diberikan ke app kamera
            ci.setClipData(ClipData.newRawUri("foto", kameraUri));
            // Petunjuk kamera depan; tidak semua app kamera menghormatinya
            if (jenis != null && jenis.equals("user")) {
                // These extras are only requested when jenis is user. Each is a hint that a camera
                // app may honour or ignore.
                ci.putExtra("android.intent.extras.CAMERA_FACING", 1);
                ci.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
                ci.putExtra("android.intent.extras.CAMERA_FACING_FRONT", 1);
            }
            // The intent is pinned to one package, when one is found, so no gallery or file picker
            // is offered instead.
            String paket = paketKamera(ci);
            if (paket != null) ci.setPackage(paket);
            // Checked after pinning, so a pinned package that cannot handle the intent also
            // returns false.
            if (ci.resolveActivity(getPackageManager()) == null) {
                kameraUri = null; kameraBerkas = null;
                return false;
            }
            // The result arrives in onActivityResult under the request code the caller passed in.
            startActivityForResult(ci, rcOut);
            return true;
        } catch (Exception e) {
            // On any failure the half-prepared fields are cleared, so onActivityResult never finds
            // a stale URI.
            kameraUri = null; kameraBerkas = null;
            return false;
        }
    }

    /** Pilih paket app kamera: yang namanya memuat "camera", kalau tidak ada
     *  paket pertama yang bukan galeri/pengelola berkas; null bila tidak ada. */
    private String paketKamera(Intent ci) {
        // Example: handlers in a package containing gallery, then one plain package, then one
        // containing camera. The camera one is returned immediately. Without it, the plain package
        // is chosen, because the gallery one is skipped as a fallback.
        try {
            PackageManager pm = getPackageManager();
            List<ResolveInfo> rs = pm.queryIntentActivities(ci, 0);
            // With no handler at all, the intent is left unpinned and the resolve check in
            // bukaKamera then fails.
            if (rs == null || rs.isEmpty()) return null;
            String fallback = null;
            for (ResolveInfo r : rs) {
                if (r == null || r.activityInfo == null) continue;
                String p = r.activityInfo.packageName;
                if (p == null) continue;
                String pl = p.toLowerCase();
                // The first package whose lowercase name contains camera wins, whatever its
                // position in the list.
                if (pl.contains("camera")) return p;
                if (fallback == null
                        && !pl.contains("gallery") && !pl.contains("galeri")
                        && !pl.contains("documents") && !pl.contains("filemanager")
                        && !pl.contains("photos") && !pl.contains("files")) {
                    // Only the first package that passes the filters is kept as fallback.
                    fallback = p;
                }
            }
            return fallback;
        } catch (Exception e) {
            return null;
        }
    }

    /** Buka kamera atas permintaan web; hasilnya dikirim lewat kirimFotoJs. */
    private void bukaKameraJs(String jenis) {
        // A missing type defaults to user, which bukaKamera turns into the front-camera hints.
        if (jenis == null || jenis.length() == 0) jenis = "user";
        jenisKameraJs = jenis;
        if (!bukaKamera(RC_KAMERA_JS, jenis)) {
            // A failed start still calls back, so the page's __fotoKamera gets an empty string
            // rather than waiting forever.
            kirimFotoJs(null);   // gagal -> kirim string kosong
        }
    }

    /** Kirim foto ke web sebagai base64 lewat window.__fotoKamera;
     *  string kosong berarti batal/gagal. */
    private void kirimFotoJs(Uri uri) {
        // Starts as the empty string that the page reads as cancelled or failed.
        String b64 = "";
        try {
            // Reads kameraBerkas from the field, so this must run before onActivityResult clears
            // it.
            if (uri != null && kameraBerkas != null && kameraBerkas.exists()) {
                b64 = bacaBase64(kameraBerkas);
            }
        } catch (Exception ignored) {}
        // NO_WRAP base64 contains only letters, digits, plus, slash and equals, so it can sit
        // inside the single-quoted JS string without escaping. The && guard skips the call when
        // the page has no __fotoKamera.
        final String js = "window.__fotoKamera&&window.__fotoKamera('" + b64 + "');";
        try {
            if (w != null) {
                // Posted to the WebView's thread, because evaluateJavascript must run on the UI
                // thread.
                w.post(new Runnable() {
                    @Override public void run() {
                        try { w.evaluateJavascript(js, null); } catch (Exception ignored) {}
                    }
                });
            }
        } catch (Exception ignored) {}
    }

    /** Baca foto jadi JPEG base64: diperkecil sampai sisi terpanjang <= 1600 px,
     *  diputar sesuai orientasi EXIF, kualitas 85. Bila gagal decode, byte asli dipakai. */
    private String bacaBase64(File f) {
        // The first decode reads only the image dimensions, without allocating a bitmap.
        try {
            BitmapFactory.Options opts
                = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f.getAbsolutePath(), opts);
            // Example: 4000x3000 px checks 1, 2 and 4. At 4 both sides are at or below 1600
            // (1000x750), so the image is decoded at roughly that size.
            int sampel = 1;
            final int sisiMaks = 1600;
            // This local w shadows the WebView field inside this method.
            int w = opts.outWidth, h = opts.outHeight;
            // Missing or invalid dimensions leave the sample size at 1.
            if (w > 0 && h > 0) {
                while ((w / sampel) > sisiMaks || (h / sampel) > sisiMaks) sampel *= 2;
            }
            opts = new BitmapFactory.Options();
            opts.inSampleSize = sampel;
            Bitmap gambar = BitmapFactory.decodeFile(f.getAbsolutePath(), opts);
            if (gambar == null) {
                // Data the decoder cannot read is sent as the raw file bytes instead.
                return bacaBerkasBase64(f);
            }
            // Example: Orientation 6 returns 90, so the pixels are rotated 90 degrees and the page
            // receives an upright image.
            int orien = orientasiExif(f);
            if (orien != 0) {
                Matrix mat = new Matrix();
                mat.postRotate(orien);
                Bitmap diputar = Bitmap.createBitmap(gambar,
                    0, 0, gambar.getWidth(), gambar.getHeight(), mat, true);
                // createBitmap can return the same object, so the source is recycled only when a
                // new bitmap was made.
                if (diputar != gambar) { gambar.recycle(); }
                gambar = diputar;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Re-encoding as JPEG at quality 85 removes the EXIF data, which is why the rotation
            // is applied to the pixels first.
            gambar.compress(Bitmap.CompressFormat.JPEG, 85, out);
            // The bitmap is released before encoding the bytes to limit peak memory.
            gambar.recycle();
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (Throwable t) { return bacaBerkasBase64(f); }
    }

    /** Byte asli berkas sebagai base64 (maks. 12 MB); "" bila gagal. */
    private String bacaBerkasBase64(File f) {
        try {
            long panjang = f.length();
            // Empty files and files over 12 MiB (12,582,912 bytes) give an empty string, and the
            // page reads that as failure.
            if (panjang <= 0 || panjang > (12L * 1024 * 1024)) return "";
            // The size limit keeps this cast inside int range.
            byte[] buf = new byte[(int) panjang];
            FileInputStream fin = new FileInputStream(f);
            int terbaca = 0;
            while (terbaca < buf.length) {
                int n = fin.read(buf, terbaca, buf.length - terbaca);
                // Stops at end of file, or when read returns 0.
                if (n <= 0) break;
                terbaca += n;
            }
            fin.close();
            if (terbaca <= 0) return "";
            // If the file shrank while being read, only the bytes actually read are encoded.
            if (terbaca < buf.length) buf = Arrays.copyOf(buf, terbaca);
            return Base64.encodeToString(buf, Base64.NO_WRAP);
        } catch (Exception e) { return ""; }
    }

    /** Sudut putar (0/90/180/270) dari tag Orientation EXIF pada berkas JPEG; 0 bila tidak ada. */
    private int orientasiExif(File f) {
        FileInputStream fin = null;
        try {
            // Walks the JPEG segment list until the APP1 segment and reads only that segment,
            // never the image data.
            fin = new FileInputStream(f);
            // Harus diawali penanda SOI JPEG (FF D8)
            if (fin.read() != 0xFF || fin.read() != 0xD8) return 0;
            // Each pass reads one segment header. Every other segment is skipped by its length.
            while (true) {
                int marker = fin.read();
                int sub = fin.read();
                // Anything other than an FF marker byte, or end of stream, ends the search with 0.
                if (marker != 0xFF || sub < 0) return 0;
                // A fill byte FF is skipped and the next pair is read as a new marker.
                if (sub == 0xFF) continue;  // byte pengisi
                // Reaching start-of-scan or end-of-image means no EXIF segment came first.
                if (sub == 0xDA || sub == 0xD9) return 0;  // awal data gambar / akhir berkas
                // The length includes its own two bytes. If the stream ends, read returns -1, the
                // result is negative, and the check below returns 0.
                int len = (fin.read() << 8) | fin.read();  // panjang segmen, big-endian
                if (len < 2) return 0;
                // APP1 is the segment that carries EXIF. Its payload is read in full before
                // parsing.
                if (sub == 0xE1) {
                    int ukuran = len - 2;
                    byte[] data = new byte[ukuran];
                    int terbaca = 0;
                    while (terbaca < ukuran) {
                        int nn = fin.read(data, terbaca, ukuran - terbaca);
                        if (nn <= 0) break;
                        terbaca += nn;
                    }
                    // A truncated segment is treated as having no orientation.
                    if (terbaca < ukuran) return 0;
                    // Periksa 'Exif'
                    if (data[0] != 0x45 || data[1] != 0x78 || data[2] != 0x69 || data[3] != 0x66) return 0;
                    // The TIFF header starts 6 bytes into the payload, after Exif and two zero
                    // bytes. MM there means big-endian and II means little-endian.
                    boolean bigEndian = (data[6] == 0x4D);  // 'M'
                    // The IFD0 offset stored at TIFF offset 4 (payload index 10) is relative to
                    // the TIFF start, hence the added 6.
                    int offsetIfd0 = 6 + baca4Byte(data, 10, bigEndian);  // offset IFD0 dalam header TIFF
                    if (offsetIfd0 < 0 || offsetIfd0 + 2 > data.length) return 0;
                    // The IFD0 entry count comes first, followed by 12-byte entries: tag 2, type
                    // 2, count 4, value 4.
                    int n = baca2Byte(data, offsetIfd0, bigEndian);
                    int mulai = offsetIfd0 + 2;
                    if (n < 0 || mulai > data.length) return 0;
                    for (int i = 0; i < n; i++) {
                        int entri = mulai + i * 12;
                        // An entry that runs past the payload ends the parse with 0 instead of an
                        // index error.
                        if (entri + 12 > data.length) return 0;
                        int tag = baca2Byte(data, entri, bigEndian);
                        // 0x0112 is the Orientation tag. Its SHORT value sits in the first two
                        // bytes of the entry's value field, at entry offset 8.
                        if (tag == 0x0112) {
                            int v = baca2Byte(data, entri + 8, bigEndian);
                            // Only the three pure rotations are mapped. All other values,
                            // including the mirrored ones, return 0 and the image is left
                            // unrotated.
                            if (v == 3) return 180;
                            if (v == 6) return 90;
                            if (v == 8) return 270;
                            return 0;
                        }
                    }
                    return 0;  // Exif tanpa tag Orientation
                }
                // Lompati segmen selain APP1
                long skip = len - 2;
                while (skip > 0) {
                    long loncat = fin.skip(skip);
                    // If skip makes no progress, the loop stops and the next read hits end of
                    // stream or a non-marker byte.
                    if (loncat <= 0) break;
                    skip -= loncat;
                }
            }
        } catch (Exception e) {
            return 0;
        } finally {
            // The stream is closed on every exit, including the early returns inside the loop.
            if (fin != null) try { fin.close(); } catch (Exception ignored) {}
        }
    }

    // baca bilangan 2 byte sesuai urutan byte
    private int baca2Byte(byte[] b, int i, boolean bigEndian) {
        // Out-of-range reads return 0 instead of throwing. Example: bytes 01 12 read big-endian
        // give 0x0112, and bytes 12 01 read little-endian give the same value.
        if (i + 2 > b.length) return 0;
        return bigEndian ? ((b[i] & 0xFF) << 8) | (b[i + 1] & 0xFF)
                         : ((b[i + 1] & 0xFF) << 8) | (b[i] & 0xFF);
    }

    // baca bilangan 4 byte sesuai urutan byte
    private int baca4Byte(byte[] b, int i, boolean bigEndian) {
        // Same out-of-range rule as baca2Byte. Example: little-endian bytes 08 00 00 00 give 8.
        if (i + 4 > b.length) return 0;
        return bigEndian ? ((b[i] & 0xFF) << 24) | ((b[i+1] & 0xFF) << 16)
                             | ((b[i+2] & 0xFF) << 8) | (b[i+3] & 0xFF)
                         : ((b[i+3] & 0xFF) << 24) | ((b[i+2] & 0xFF) << 16)
                             | ((b[i+1] & 0xFF) << 8) | (b[i] & 0xFF);
    }

    /** Bila ada lebih dari 12 berkas di folder kamera, hapus yang tertua. */
    private void bersihkanKamera(File dir) {
        try {
            File[] files = dir.listFiles();
            // Up to 12 files, nothing is deleted. listFiles returns null for a missing or
            // unreadable folder.
            if (files == null || files.length <= 12) return;
            // urutkan dari yang paling lama diubah
            Arrays.sort(files, new Comparator<File>() {
                @Override public int compare(File aa, File bb) {
                    long ta = aa.lastModified(), tb = bb.lastModified();
                    return ta < tb ? -1 : (ta == tb ? 0 : 1);
                }
            });
            // Example: 15 files deletes the three oldest and keeps the newest 12. Delete failures
            // are not checked.
            for (int i = 0; i < files.length - 12; i++) {
                files[i].delete();
            }
        } catch (Exception ignored) {}
    }

    // ── IZIN LOKASI OS ───────────────────────────────────────────────────────

    /**
     * Izin OS lokasi sudah dikabulkan?
     * Sebelum API 23: cukup manifest (return true).
     */
    private boolean izinLokasiAda() {
        // Below API 23 the permission is granted at install, so the check always passes.
        if (Build.VERSION.SDK_INT < 23) return true;
        try {
            // Cukup salah satu: fine atau coarse
            return checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) { return false; }
    }

    /**
     * Minta izin lokasi FINE + COARSE bila belum ada.
     */
    private void mintaIzinLokasi() {
        // Skips the dialog when either location permission is already held.
        if (izinLokasiAda()) return;
        try {
            // Both permissions are requested together. The result arrives under RC_LOKASI, whether
            // from the startup call or from a page prompt.
            requestPermissions(new String[] {
                    "android.permission.ACCESS_FINE_LOCATION",
                    "android.permission.ACCESS_COARSE_LOCATION"
            }, RC_LOKASI);
        } catch (Exception ignored) {}
    }

    /**
     * Hasil izin:
     *  - izin kamera untuk permintaan web -> RC_IZIN_WEB
     *  - izin lokasi                      -> RC_LOKASI
     * Dianggap dikabulkan bila salah satu hasil GRANTED.
     */
    @Override
    public void onRequestPermissionsResult(int rc, String[] perms, int[] hasil) {
        // For the camera result a single grant is enough, because only CAMERA was requested under
        // this code.
        if (rc == RC_IZIN_WEB) {
            boolean dikabulkan = false;
            if (hasil != null) {
                for (int x : hasil) {
                    if (x ==PackageManager.PERMISSION_GRANTED) { dikabulkan = true; break; }
                }
            }
            if (izinWebCb != null) {
                // Grants video capture on the stored web request, or denies it, and then clears it
                // so it is answered only once.
                if (dikabulkan) beriKamera(izinWebCb);
                else       try { izinWebCb.deny(); } catch (Exception ignored) {}
                izinWebCb = null;
            }
            return;
        }
        // Any other request code goes to the default handling.
        if (rc != RC_LOKASI) { super.onRequestPermissionsResult(rc, perms, hasil); return; }

        // Either fine or coarse location being granted counts as granted.
        boolean dikabulkan = false;
        if (hasil != null) {
            for (int x : hasil) {
                if (x ==PackageManager.PERMISSION_GRANTED) { dikabulkan = true; break; }
            }
        }

        // A pending page prompt gets the OS result passed straight through, and the decision is
        // not remembered.
        if (lokasiCb != null) {
            // Teruskan hasil ke permintaan lokasi web yang menunggu
            lokasiCb.invoke(lokasiOrigin == null ? "" : lokasiOrigin, dikabulkan, false);
            // Cleared so a later result cannot answer the same callback twice.
            lokasiCb = null; lokasiOrigin = null;
        } else if (dikabulkan) {
            // Izin baru dikabulkan: muat ulang halaman yang sudah selesai dimuat
            if (w != null && w.getProgress() >= 100) w.reload();
        }
    }

    // ── IZIN KAMERA UNTUK WEB ────────────────────────────────────────────────
    // Bila izin OS sudah ada → grant langsung; bila belum → simpan permintaan
    // (izinWebCb) dan minta izin OS, hasilnya diteruskan di onRequestPermissionsResult.

    private boolean izinKameraAda() {
        // Below API 23 the camera permission is granted at install.
        if (Build.VERSION.SDK_INT < 23) return true;
        try {
            return checkSelfPermission("android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) { return false; }
    }

    /** Minta izin KAMERA ke OS; hasil di onRequestPermissionsResult(RC_IZIN_WEB) */
    private void mintaIzinKamera() {
        // Only asks when not yet granted. tanganiIzinWeb calls it only after that same check
        // failed.
        if (izinKameraAda()) return;
        try {
            // The answer returns under RC_IZIN_WEB, where izinWebCb is granted or denied.
            requestPermissions(new String[] { "android.permission.CAMERA" }, RC_IZIN_WEB);
        } catch (Exception ignored) {}
    }

    /** Beri akses kamera ke web; bila gagal, tolak permintaannya */
    private void beriKamera(PermissionRequest r) {
        // Only video capture is granted. Example: a request for video and audio gets a video-only
        // grant.
        try {
            r.grant(new String[] { PermissionRequest.RESOURCE_VIDEO_CAPTURE });
        } catch (Exception e) {
            // If granting throws, the request is denied so the page is not left waiting.
            try { r.deny(); } catch (Exception ignored) {}
        }
    }

    /**
     * Tangani permintaan izin dari web: hanya kamera (VIDEO_CAPTURE) yang dilayani,
     * selain itu ditolak.
     */
    private void tanganiIzinWeb(PermissionRequest r) {
        // Example: a request for audio capture alone is denied. A request that includes video
        // capture goes on to the camera permission check.
        if (r == null) return;
        boolean adaKamera = false;
        try {
            String[] res = r.getResources();
            if (res != null) {
                for (String cc : res) {
                    if (cc != null && PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(cc))
                        adaKamera = true;
                }
            }
        } catch (Exception ignored) {}
        // Requests without video capture, such as microphone or protected media, are denied at
        // once.
        if (!adaKamera) { try { r.deny(); } catch (Exception ignored) {}  return; }
        if (izinKameraAda()) beriKamera(r);
        else { izinWebCb = r; mintaIzinKamera(); }
    }

    // ── POPUP ----------------------------------------------------------------
    /**
     * Tampilkan WebView popup menggantikan WebView utama; WebView utama hanya
     * disembunyikan sehingga keadaannya tetap.
     */
    private void tampilkanPopup(WebView pop, String url) {
        // Called from both shouldOverrideUrlLoading and onPageFinished of the popup, so it must
        // tolerate repeated calls.
        try {
            if (akar == null || pop == null) return;
            // Inserting at panelBawah's index places the popup just above the bottom panel with
            // weight 1. It is added only while it has no parent, so repeated calls add it once.
            if (pop.getParent() == null)
                akar.addView(pop, akar.indexOfChild(panelBawah), new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
            // From here the back key and onCloseWindow recognise this WebView as the open popup.
            popup = pop;
            // The main WebView's refresh wrapper is hidden, not unloaded, so its page and history
            // are still there when the popup closes.
            if (tarik != null) tarik.setVisibility(View.GONE);
            // The popup is made visible explicitly, in case it was hidden.
            pop.setVisibility(View.VISIBLE);
        } catch (Exception ignored) {}
    }

    private void tutupPopup() {
        try {
            // The view is detached before destroy, since a WebView should be removed from its
            // parent before it is destroyed.
            if (popup != null && popup.getParent() != null)
                ((ViewGroup) popup.getParent()).removeView(popup);
            if (popup != null) popup.destroy();
        } catch (Exception ignored) {}
        // Cleared even if removal or destroy threw, so the back key returns to normal main-page
        // handling.
        popup = null;
        try {
            // WebView utama tampil lagi tanpa muat ulang
            if (tarik != null) tarik.setVisibility(View.VISIBLE);
        } catch (Exception ignored) {}
    }

    // ── CETAK WEBVIEW ────────────────────────────────────────────────────────
    // Isi WebView dicetak lewat PrintManager (A4, 300 dpi, tanpa margin minimum),
    // dijalankan di UI thread.
    private void cetakWebView(final WebView target, final String judul) {
        // JavaScript interface methods run on a WebView background thread, so the print adapter is
        // created on the UI thread through runOnUiThread.
        if (target == null) return;
        runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    // Returns without a message if the print service is not available.
                    PrintManager pm = (PrintManager) getSystemService(PRINT_SERVICE);
                    if (pm == null) return;
                    // The adapter's document name is the package name with -dokumen appended.
                    PrintDocumentAdapter adapter = target.createPrintDocumentAdapter(
                        getPackageName() + "-dokumen"
                    );
                    // The default is A4 at 300x300 dpi with no minimum margins. The user can still
                    // change these in the system print dialog.
                    PrintAttributes attrs = new PrintAttributes.Builder()
                        .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                        .setResolution(new PrintAttributes.Resolution("rba", "rba", 300, 300))
                        .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                        .build();
                    // A null title falls back to Dokumen. Cetak already substitutes it for empty
                    // titles.
                    pm.print(judul == null ? "Dokumen" : judul, adapter, attrs);
                } catch (Throwable t) {
                    // Any failure, such as a device without printing support, becomes a toast
                    // instead of a crash.
                    kabari("Cetak tidak tersedia di perangkat ini.");
                }
            }
        });
    }

    // ── SIMPAN BERKAS ────────────────────────────────────────────────────────
    // Data base64 dari web disimpan di thread terpisah: Android 10+ ke Downloads
    // lewat MediaStore, sebelumnya ke folder Download milik aplikasi.
    private void simpanBerkas(final String name, final String mime, final String base64) {
        // An empty payload returns silently, without a toast.
        if (base64 == null || base64.length() == 0) return;
        // Decoding and writing run on a plain background thread. Toasts come back to the UI thread
        // through kabari.
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    String nm = name;
                    // A missing name gets a timestamped default. Example: berkas- followed by the
                    // current milliseconds.
                    if (nm == null || nm.trim().isEmpty()) nm = "berkas-" + System.currentTimeMillis();
                    else nm = nm.trim();
                    // Example: a/b:c.pdf becomes a_b_c.pdf, so the name cannot create a subfolder.
                    nm = nm.replaceAll("[\\\\/:*?\"<>|]", "_");   // buang karakter terlarang di nama berkas
                    // DEFAULT decoding accepts line breaks. Malformed input throws, which the
                    // outer catch turns into the failure toast.
                    byte[] data = Base64.decode(base64, Base64.DEFAULT);
                    // The MIME type reported by the page is used as is. A missing one falls back
                    // to generic binary.
                    String mt = (mime == null || mime.isEmpty()) ? "application/octet-stream" : mime;
                    // On API 29 and above the file is inserted into the shared Downloads
                    // collection through MediaStore, which needs no storage permission for the
                    // app's own entries.
                    if (Build.VERSION.SDK_INT >= 29) {
                        ContentValues cv = new ContentValues();
                        cv.put(MediaStore.MediaColumns.DISPLAY_NAME, nm);
                        cv.put(MediaStore.MediaColumns.MIME_TYPE, mt);
                        cv.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                        Uri uri = getContentResolver()
                                .insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                        // A failed insert ends with the failure toast.
                        if (uri == null) { kabari("Gagal menyimpan berkas."); return; }
                        // try-with-resources closes the stream after the write, or when the write
                        // throws.
                        try (OutputStream os = getContentResolver().openOutputStream(uri)) {
                            os.write(data); os.flush();
                        } catch (Exception e) {
                            // entri setengah jadi tidak ditinggal di Downloads
                            getContentResolver().delete(uri, null, null);
                            // The entry is deleted first and the error is rethrown so the outer
                            // catch shows the failure toast.
                            throw e;
                        }
                    } else {
                        // Before API 29 the file goes to the app's own Downloads folder, with
                        // internal storage as a fallback.
                        File dirDownload = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                        if (dirDownload == null) dirDownload = getFilesDir();
                        // An existing file with the same name in that folder is overwritten.
                        File file = new File(dirDownload, nm);
                        try (FileOutputStream fso = new FileOutputStream(file)) {
                            fso.write(data); fso.flush();
                        }
                    }
                    // Success is reported only after the write finished without throwing.
                    kabari("Berkas tersimpan di folder Unduhan: " + nm);
                } catch (Exception e) {
                    kabari("Gagal menyimpan berkas.");
                }
            }
        }).start();
    }

    /**
     * Can be called from any thread, because it always posts the toast to the UI thread.
     */
    private void kabari(final String msg) {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                try { Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show(); }
                catch (Exception ignored) {}
            }
        });
    }

    /**
     * Suntikkan JS_JEMBATAN ke halaman di thread WebView.
     */
    private void pasangJs(final WebView v) {
        // Called from onPageFinished of both the main WebView and popups.
        if (v == null) return;
        try {
            // Posting queues the injection on the WebView's thread after the current callback
            // returns.
            v.post(new Runnable() {
                @Override public void run() {
                    try {
                        v.evaluateJavascript(JS_JEMBATAN, null);
                    } catch (Exception ignored) {}
                }
            });
        } catch (Exception ignored) {}
    }

    /**
     * Pengaturan dasar & JavaScript bridge untuk WebView popup.
     */
    private void siapkanWebView(WebView pop) {
        // Popups get JavaScript, DOM storage, geolocation, autoplay and nested windows. They do
        // not get the database, cache or zoom settings of the main WebView.
        try {
            WebSettings s = pop.getSettings();
            s.setJavaScriptEnabled(true);
            s.setDomStorageEnabled(true);
            s.setGeolocationEnabled(true);
            s.setMediaPlaybackRequiresUserGesture(false);
            s.setSupportMultipleWindows(true);
            s.setJavaScriptCanOpenWindowsAutomatically(true);
            // New interface objects are created for each popup, and Cetak is bound to the popup so
            // printing there prints the popup page.
            pop.addJavascriptInterface(new Bridge(), "AppShare");
            pop.addJavascriptInterface(new Kamera(), "AndroidKamera");
            pop.addJavascriptInterface(new Berkas(), "AndroidBerkas");
            pop.addJavascriptInterface(new Cetak(pop), "AndroidCetak");
        } catch (Exception e) {
        }
    }

    // ── PULL-TO-REFRESH ──────────────────────────────────────────────────────
    /**
     * Wrapper WebView: tarik ke bawah saat halaman di posisi paling atas untuk
     * memuat ulang.
     */
    private class TarikSegar extends FrameLayout {
        /**
         * The wrapped main WebView. It is moved with setTranslationY, never resized, so its scroll
         * position is kept.
         */
        private final WebView isi;
        /**
         * Header holding the spinner and the hint text, positioned above the visible area at rest.
         */
        private final LinearLayout kepala;
        private final ProgressBar putar;
        private final TextView teks;

        /**
         * -1 means no gesture started, so move events without a preceding down are ignored.
         */
        private float mulaiY = -1f;
        /**
         * Raw downward drag in pixels. On release it decides whether a reload starts.
         */
        private float jarak = 0f;
        /**
         * True once the wrapper has taken over the gesture from the WebView.
         */
        private boolean menangkap = false;
        /**
         * While a reload is running, touches pass straight to the WebView and no new pull is
         * tracked.
         */
        private boolean sibuk = false;          // sedang memuat ulang
        /**
         * Start time of the reload. selesai uses it to keep the spinner visible for a minimum
         * time.
         */
        private long waktuMulai = 0;
        /**
         * Screen density, used to turn dp values into pixels.
         */
        private final float rapat;
        /**
         * Example: density 3 gives round(68 * 3) = 204 px for both the header height and the full
         * pull distance.
         */
        private final int ambang;
        /**
         * Example: density 3 gives 36 px of downward movement before the pull is taken over.
         */
        private final int sentuhAwal;

        /**
         * The wrapper is added directly to the root layout, so it is the view that tampilkanPopup
         * hides and tutupPopup shows again.
         */
        TarikSegar(Context ctx, WebView isi) {
            super(ctx);
            this.isi = isi;
            rapat = getResources().getDisplayMetrics().density;
            // The header height and the release threshold share this one value.
            ambang = Math.round(68 * rapat);       // tinggi kepala & jarak tarik yang dianggap cukup
            sentuhAwal = Math.round(12 * rapat);   // jarak geser minimum sebelum tarikan ditangkap

            // ── KEPALA (spinner + teks) ──────────────────────────────────────
            kepala = new LinearLayout(ctx);
            kepala.setOrientation(LinearLayout.VERTICAL);
            kepala.setGravity(Gravity.CENTER);
            // Fully transparent at rest. onTouchEvent fades it in with the pull.
            kepala.setAlpha(0f);

            putar = new ProgressBar(ctx);
            putar.setIndeterminate(true);
            // The spinner shows only during a reload.
            putar.setVisibility(View.GONE);
            LinearLayout.LayoutParams lpPutar = new LinearLayout.LayoutParams(
                    Math.round(26 * rapat), Math.round(26 * rapat));
            lpPutar.bottomMargin = Math.round(2 * rapat);

            teks = new TextView(ctx);
            teks.setText("Tarik untuk memuat ulang");
            teks.setTextSize(12f);
            teks.setTextColor(Color.parseColor("#334155"));
            teks.setGravity(Gravity.CENTER);

            kepala.addView(putar, lpPutar);
            kepala.addView(teks);

            // Kepala mulai tersembunyi di atas (TranslationY = -ambang)
            kepala.setTranslationY(-ambang);
            // The header is added before the WebView, so the WebView draws on top of it and the
            // header is only seen once the WebView slides down.
            addView(kepala, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, ambang, Gravity.TOP));
            // The WebView fills the whole wrapper.
            addView(isi, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }

        /** Apakah WebView berada di posisi paling atas? */
        private boolean diAtas() {
            // Both the scroll offset and canScrollVertically must say the top is reached, so a
            // page that scrolls inside its own elements still counts as not at the top.
            try {
                if (isi == null) return false;
                if (isi.getScrollY() > 0) return false;
                if (isi.canScrollVertically(-1)) return false;
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent e) {
            // During a reload the gesture is never intercepted, so the page stays usable.
            if (sibuk) return false; // saat memuat ulang, sentuhan diteruskan ke anak

            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Down events are never intercepted. The WebView always gets them and stays
                    // able to scroll and tap.
                    mulaiY = e.getY();
                    jarak = 0f;
                    menangkap = false;
                    return false;
                case MotionEvent.ACTION_MOVE:
                    // A move without a recorded down is ignored.
                    if (mulaiY < 0) return false;
                    // Tangkap tarikan ke bawah hanya saat halaman di posisi paling atas
                    if (!menangkap && (e.getY() - mulaiY) > sentuhAwal && diAtas()) {
                        menangkap = true;
                        return true;
                    }
                    return menangkap;
            }
            // Other actions, such as a second pointer, keep the current capture state.
            return menangkap;
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            // Without a capture, touches get the normal FrameLayout handling.
            if (!menangkap) return super.onTouchEvent(e);

            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_MOVE: {
                    // Upward movement is clamped to 0, so pushing back up returns the WebView to
                    // its resting position.
                    float dy = e.getY() - mulaiY;
                    if (dy < 0) dy = 0;
                    jarak = dy;
                    // Geseran diperlambat (0.55) dan dibatasi 1.5x ambang
                    float geser = Math.min(dy * 0.55f, ambang * 1.5f);
                    isi.setTranslationY(geser);
                    // The header slides down with the page until it is fully shown at translation
                    // 0.
                    kepala.setTranslationY(-ambang + Math.min(geser, ambang));
                    // Fully opaque once the slide reaches 70 percent of ambang. Example: 165 /
                    // 142.8 is clamped to 1.
                    kepala.setAlpha(Math.min(1f, geser / (ambang * 0.7f)));

                    // Example: ambang 204 makes the threshold 173.4 px of slide. A 300 px drag
                    // (165) still shows the pull text, and a 400 px drag (220) shows the release
                    // text.
                    if (geser >= ambang * 0.85f) teks.setText("Lepas untuk memuat ulang");
                    else teks.setText("Tarik untuk memuat ulang");
                    return true;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    // Uses the same 0.55 factor and 85 percent threshold as the label, so the
                    // release text appears exactly when a release will reload. Cancel never
                    // reloads.
                    boolean cukup = (e.getActionMasked() == MotionEvent.ACTION_UP)
                            && (jarak * 0.55f) >= ambang * 0.85f;
                    menangkap = false;
                    // Resetting to -1 makes the next gesture begin with a fresh down event.
                    mulaiY = -1;
                    if (cukup) muatUlang();
                    else tutup();
                    return true;
                }
            }
            return true;
        }

        /**
         * Sets sibuk first, so touches pass through while the reload runs.
         */
        private void muatUlang() {
            sibuk = true;
            waktuMulai = System.currentTimeMillis();
            jarak = 0f;
            putar.setVisibility(View.VISIBLE);
            teks.setText("Memuat ulang…");
            kepala.setAlpha(1f);
            // The header is shown fully at the top while the WebView sits below it.
            kepala.setTranslationY(0f);

            // The WebView slides down by exactly the header height, revealing the spinner.
            isi.animate().translationY(ambang).setDuration(140).start();

            // The inline error page and about:blank have no http URL, so reload would repeat them.
            // In that case APP_URL is loaded instead.
            try {
                String url = isi.getUrl();
                if (url != null && url.startsWith("http")) isi.reload();
                else isi.loadUrl(APP_URL);
            } catch (Exception e) {
                // If starting the load throws, the indicator closes at once.
                selesai();
                return;
            }

            // Batas waktu: tutup indikator setelah 12 detik
            postDelayed(new Runnable() { @Override public void run() { selesai(); } }, 12000);
        }

        /** Akhiri indikator muat ulang; tampil minimal 700 ms sejak mulai. */
        void selesai() {
            // Without a running reload, selesai just puts the views back. onPageFinished calls it
            // after every page, including loads not started by a pull.
            if (!sibuk) {
                tutup();
                return;
            }
            // Example: a page that finishes 300 ms after the pull gives 400 ms left, so closing is
            // delayed. At 900 ms the value is negative and the indicator closes at once.
            long jeda = 700 - (System.currentTimeMillis() - waktuMulai);
            if (jeda > 0) {
                postDelayed(new Runnable() {
                    @Override public void run() {
                        // Rechecked when the delay runs, because the 12-second timeout or another
                        // finish may already have closed it.
                        if (sibuk) {
                            sibuk = false;
                            tutup();
                        }
                    }
                }, jeda);
            } else {
                sibuk = false;
                tutup();
            }
        }

        /**
         * Returns the WebView and header to rest. It is called both after a reload and after a
         * pull that did not reach the threshold.
         */
        private void tutup() {
            jarak = 0f;
            putar.setVisibility(View.GONE);
            try {
                // If the animation fails, the WebView is reset directly so it never stays shifted
                // down.
                isi.animate().translationY(0f).setDuration(180).start();
            } catch (Exception e) {
                try { isi.setTranslationY(0f); } catch (Exception ignored) {}
            }
            // The header slides back above the top and fades to transparent.
            kepala.animate().translationY(-ambang).alpha(0f).setDuration(180).start();
        }
    }

    // ── JAVASCRIPT BRIDGE ─────────────────────────────────────────────────────
    /**
     * AppShare.share(judul, teks, url): bagikan teks lewat pemilih aplikasi Android.
     */
    private class Bridge {

        /**
         * Called from page script. Any failure is swallowed and the page gets no result either
         * way.
         */
        @JavascriptInterface
        public void share(String title, String text, String url) {
            try {
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");

                // The title becomes the subject only when it is not empty.
                if (title != null && !title.isEmpty())
                    i.putExtra(Intent.EXTRA_SUBJECT, title);

                StringBuilder body = new StringBuilder();
                if (text != null) body.append(text);
                if (url != null && !url.isEmpty()) {
                    // Example: text Hi and a URL produce Hi, a newline, then the URL. A missing
                    // text gives the URL alone.
                    if (body.length() > 0) body.append("\n");
                    body.append(url);
                }

                // With no text and no URL, the intent carries no text extra.
                if (body.length() > 0) {
                    i.putExtra(Intent.EXTRA_TEXT, body.toString());
                }

                // Always shows the system chooser, even if one app would handle plain text alone.
                startActivity(Intent.createChooser(i, "Bagikan via"));
            } catch (Exception e) {
            }
        }
    }

    // ── JSI KAMERA WEB ───────────────────────────────────────────────────────
    /**
     * AndroidKamera: cek ketersediaan app kamera dan ambil foto; hasil dikirim
     * ke window.__fotoKamera.
     */
    private class Kamera {
        /**
         * Reports whether any app handles the image-capture intent. No camera package is pinned
         * here, so it can return true where bukaKamera later finds nothing.
         */
        @JavascriptInterface
        public boolean tersedia() {
            try {
                return new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        .resolveActivity(getPackageManager()) != null;
            } catch (Exception e) {
                return false;
            }
        }

        @JavascriptInterface
        public void ambil(final String jenis) {
            // Moved to the UI thread, because bukaKameraJs starts an activity and the bridge call
            // arrives on a WebView background thread.
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    bukaKameraJs(jenis);
                }
            });
        }
    }

    // ── JSI BERKAS → DOWNLOADS ───────────────────────────────────────────────
    /**
     * AndroidBerkas.simpan(nama, mime, base64): simpan berkas ke folder Unduhan.
     */
    private class Berkas {
        /**
         * Called by the injected script after it reads a blob or data URL into base64. The file
         * writing happens on simpanBerkas's own thread.
         */
        @JavascriptInterface
        public void simpan(String name, String mime, String base64) {
            simpanBerkas(name, mime, base64);
        }
    }

    // ── JSI CETAK → DIALOG CETAK ─────────────────────────────────────────────
    /**
     * AndroidCetak: cetak isi WebView lewat dialog cetak Android.
     */
    private class Cetak {
        /**
         * The WebView that this object prints, fixed when the interface is added.
         */
        private final WebView target;
        Cetak(WebView target) { this.target = target; }

        @JavascriptInterface
        public void cetak() {
            // This is what the injected script calls in place of window.print, with the default
            // title.
            cetakWebView(target, "Dokumen");
        }

        @JavascriptInterface
        public void cetakDengan(String judul) {
            // A blank or missing title falls back to Dokumen before printing.
            cetakWebView(target, (judul == null || judul.trim().isEmpty()) ? "Dokumen" : judul);
        }
    }
}
