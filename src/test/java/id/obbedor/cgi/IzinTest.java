/*
 * Tests how page requests for location and camera are bridged to Android runtime permissions. If
 * the OS permission is already held, the page's request is answered at once. Otherwise the app
 * asks the OS first, and the user's answer is passed back to the page. Each callback outcome is
 * appended to dapat in order, so a test can check both the answers and their sequence.
 */
package id.obbedor.cgi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IzinTest {
    private static final String LOKASI = "android.permission.ACCESS_FINE_LOCATION";
    private static final String KAMERA = "android.permission.CAMERA";
    private MainActivity a;
    private WebChromeClient chrome;
    private final List<String> dapat = new ArrayList<>();

    @Before
    public void siapkan() {
        a = Bantu.mulai();
        chrome = Bantu.bayang(Bantu.webView(a)).getWebChromeClient();
    }

    private void mintaLokasi() {
        // The callback records origin, allow and retain as one string, so "true false" means
        // allowed and not remembered.
        chrome.onGeolocationPermissionsShowPrompt("https://web.example/",
                (asal, izin, ingat) -> dapat.add(asal + " " + izin + " " + ingat));
    }

    private void mintaMedia(String... sumber) {
        chrome.onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse("https://web.example/"); }
            @Override public String[] getResources() { return sumber; }
            // A grant records the granted resources, and a deny records "tolak".
            @Override public void grant(String[] r) { dapat.add(Arrays.toString(r)); }
            @Override public void deny() { dapat.add("tolak"); }
        });
    }

    @Test
    public void lokasiDenganIzinOsLangsungDiberikan() {
        shadowOf(a.getApplication()).grantPermissions(LOKASI);
        mintaLokasi();
        // With the OS permission held, the page is allowed straight away, and the choice is not
        // retained.
        assertEquals(List.of("https://web.example/ true false"), dapat);
    }

    @Test
    public void lokasiTanpaIzinOsDimintaDanJawabannyaDiteruskan() {
        // Launch asks for a permission of its own; that dialog is denied here so the next pending
        // dialog belongs to the page's request.
        Bantu.jawabIzin(a, false);   // permintaan saat start
        mintaLokasi();
        // Nothing is answered until the user responds to the OS dialog.
        assertEquals(List.of(), dapat);
        // The dialog asks for location first, and granting it gives "true" to the page.
        assertEquals(LOKASI, Bantu.jawabIzin(a, true)[0]);
        mintaLokasi();
        Bantu.jawabIzin(a, false);
        // The second request is denied and arrives as "false", after the first answer.
        assertEquals(List.of("https://web.example/ true false", "https://web.example/ false false"), dapat);
    }

    @Test
    public void kameraHalamanDenganIzinOsLangsungDiberikan() {
        shadowOf(a.getApplication()).grantPermissions(KAMERA);
        // Only video capture is granted when video and audio are both requested. A request for
        // audio alone is denied.
        mintaMedia(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        mintaMedia(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        assertEquals(List.of("[" + PermissionRequest.RESOURCE_VIDEO_CAPTURE + "]", "tolak"), dapat);
    }

    @Test
    public void kameraHalamanTanpaIzinOsDimintaDanJawabannyaDiteruskan() {
        Bantu.jawabIzin(a, false);   // permintaan saat start
        mintaMedia(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        // The OS dialog asks for exactly the camera permission.
        assertArrayEquals(new String[] { KAMERA }, Bantu.jawabIzin(a, true));
        mintaMedia(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        Bantu.jawabIzin(a, false);
        assertEquals(List.of("[" + PermissionRequest.RESOURCE_VIDEO_CAPTURE + "]", "tolak"), dapat);
    }
}
