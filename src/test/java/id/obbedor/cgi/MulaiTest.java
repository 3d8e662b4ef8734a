/*
 * Robolectric tests of how MainActivity starts up. Each test launches the activity through Bantu
 * and checks the first WebView load, the location permission request, and the timing of the splash
 * overlay on the decor view. The first test also covers the light status bar flag being restored
 * on focus and the inset-driven heights of the top and bottom panels. The second test checks that
 * the splash is removed at once when the page finishes after the minimum time.
 */
package id.obbedor.cgi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MulaiTest {

    @Test
    public void startMemuatAplikasiMintaLokasiDanSplashBertahan700ms() {
        MainActivity a = Bantu.mulai();
        WebView w = Bantu.webView(a);
        assertEquals("https://web.example/", Bantu.bayang(w).getLastLoadedUrl());

        // Robolectric records the permission request as the next activity started for result, and
        // the requested names travel in that intent's PackageManager extra.
        String[] diminta = Shadows.shadowOf(a).getNextStartedActivityForResult().intent
                .getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertTrue(Arrays.asList(diminta).contains("android.permission.ACCESS_FINE_LOCATION"));

        // splash menutupi jendela sampai 700 ms setelah dipasang
        ViewGroup dekor = (ViewGroup) a.getWindow().getDecorView();
        // Two children means the content plus the splash overlay, and removing the splash brings
        // the count down to 1.
        assertEquals(2, dekor.getChildCount());
        // The page finishes at about 0 ms, but the splash is still there at 600 ms and gone only
        // at 700 ms, so finishing the page alone does not remove it.
        Bantu.bayang(w).getWebViewClient().onPageFinished(w, "https://web.example/");
        Bantu.jalankanMain(600);
        assertEquals(2, dekor.getChildCount());
        Bantu.jalankanMain(100);
        assertEquals(1, dekor.getChildCount());

        // ikon status bar gelap dipasang lagi saat jendela kembali fokus
        dekor.setSystemUiVisibility(0);
        a.onWindowFocusChanged(true);
        assertNotEquals(0, dekor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        // panel atas setinggi status bar, panel bawah setinggi nav bar atau keyboard (yang terbesar)
        ViewGroup akar = (ViewGroup) w.getParent().getParent();
        // The navigation bar gives 48 and the IME gives 800, so the bottom panel takes the larger
        // value, 800, and the top panel takes the status bar's 24.
        akar.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 24, 0, 0))
                .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 48))
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 800)).build());
        assertEquals(24, akar.getChildAt(0).getLayoutParams().height);
        assertEquals(800, akar.getChildAt(3).getLayoutParams().height);
    }

    @Test
    public void splashLangsungLepasBilaWaktuMinimalSudahLewat() {
        MainActivity a = Bantu.mulai();
        WebView w = Bantu.webView(a);
        ViewGroup dekor = (ViewGroup) a.getWindow().getDecorView();
        // Running 1000 ms passes the 700 ms minimum, so the splash goes during onPageFinished
        // without running the looper again.
        Bantu.jalankanMain(1000);
        Bantu.bayang(w).getWebViewClient().onPageFinished(w, "https://web.example/");
        assertEquals(1, dekor.getChildCount());
    }
}
