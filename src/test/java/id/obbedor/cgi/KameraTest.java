/*
 * Tests file input and photo capture. The page's file chooser either opens a document picker or,
 * for capture requests with a camera installed, a camera intent whose output URI points at the
 * photo provider. The AndroidKamera bridge returns photos to the page as base64 through evaluated
 * JavaScript, rotated according to the Exif orientation. A shadow of parseResult returns the
 * result's data URI, and potret plays the camera app by writing bytes to EXTRA_OUTPUT. Old photos
 * are pruned to twelve.
 */
package id.obbedor.cgi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = KameraTest.BayangPilihan.class)
public class KameraTest {

    /** parseResult milik mesin web: di sini menjawab Uri dari data hasil. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class BayangPilihan {
        @Implementation
        protected static Uri[] parseResult(int kode, Intent data) {
            return new Uri[] { data.getData() };
        }
    }

    private MainActivity a;
    private WebView w;
    private final List<Uri[]> dapat = new ArrayList<>();
    /**
     * Each chooser answer is appended, so the list size shows how many times the callback fired.
     */
    private final ValueCallback<Uri[]> cb = dapat::add;

    @Before
    public void siapkan() {
        a = Bantu.mulai();
        w = Bantu.webView(a);
        // This keeps potret and the assertions from picking up the launch intent instead of the
        // test's own.
        shadowOf(a).getNextStartedActivityForResult();   // izin lokasi saat start
    }

    private void pasangKamera() throws Exception {
        ComponentName cn = new ComponentName("com.contoh.camera", "com.contoh.camera.Foto");
        ShadowPackageManager spm = shadowOf(a.getPackageManager());
        spm.addActivityIfNotPresent(cn);
        // A capture filter with the default category makes the camera intent resolve; without
        // pasangKamera, the code takes its no-camera path.
        IntentFilter f = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        spm.addIntentFilterForActivity(cn, f);
    }

    private static WebChromeClient.FileChooserParams masukan(final boolean capture, final String accept) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] { accept }; }
            @Override public boolean isCaptureEnabled() { return capture; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            // The picker intent is GET_CONTENT with the single accepted type.
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType(accept); }
        };
    }

    /** App kamera: menulis foto lewat EXTRA_OUTPUT (bila ada) lalu menjawab. */
    private Uri potret(byte[] jpeg, int hasil) throws Exception {
        ShadowActivity.IntentForResult k = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, k.intent.getAction());
        // The output URI is written through the content resolver, so the bytes land in the file
        // the app named. A null jpeg writes nothing, as a cancelled camera would.
        Uri keluar = k.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (jpeg != null) {
            try (OutputStream o = a.getContentResolver().openOutputStream(keluar)) { o.write(jpeg); }
        }
        // The result carries no data intent; the photo is found only through the output URI.
        shadowOf(a).receiveResult(k.intent, hasil, null);
        return keluar;
    }

    /** JPEG 40x20 dengan segmen APP1 Exif berisi Orientation (MM = big-endian, II = little-endian). */
    private static byte[] jpeg(String urutan, int orientasi) {
        // The 40x20 bitmap is compressed to a JPEG at quality 90, and the prepared segment is
        // spliced in after the first two bytes.
        Bitmap b = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream asli = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, asli);
        byte[] g = asli.toByteArray();
        // The be flag decides which byte of each multi-byte field comes first.
        boolean be = urutan.equals("MM");
        byte[] exif = {
            (byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0,
            (byte) urutan.charAt(0), (byte) urutan.charAt(1), (byte) (be ? 0 : 42), (byte) (be ? 42 : 0),
            (byte) (be ? 0 : 8), 0, 0, (byte) (be ? 8 : 0),
            (byte) (be ? 0 : 1), (byte) (be ? 1 : 0),
            (byte) (be ? 1 : 0x12), (byte) (be ? 0x12 : 1), (byte) (be ? 0 : 3), (byte) (be ? 3 : 0),
            (byte) (be ? 0 : 1), 0, 0, (byte) (be ? 1 : 0),
            (byte) (be ? 0 : orientasi), (byte) (be ? orientasi : 0), 0, 0, 0, 0, 0, 0,
        };
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(g, 0, 2);
        o.write(exif, 0, exif.length);
        o.write(g, 2, g.length - 2);
        return o.toByteArray();
    }

    @Test
    public void inputBerkasMembukaPemilihDanHasilnyaSampaiKeHalaman() {
        WebChromeClient chrome = Bantu.bayang(w).getWebChromeClient();
        // A request without capture opens GET_CONTENT, and the call returns true to claim the
        // callback.
        assertTrue(chrome.onShowFileChooser(w, cb, masukan(false, "application/pdf")));
        ShadowActivity.IntentForResult k = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, k.intent.getAction());
        Uri dipilih = Uri.parse("content://dokumen/1");
        shadowOf(a).receiveResult(k.intent, Activity.RESULT_OK, new Intent().setData(dipilih));

        chrome.onShowFileChooser(w, cb, masukan(false, "application/pdf"));
        // A cancelled pick answers the callback with null rather than leaving it waiting.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

        // Each chooser answers exactly once.
        assertEquals(2, dapat.size());
        assertArrayEquals(new Uri[] { dipilih }, dapat.get(0));
        assertNull(dapat.get(1));
    }

    @Test
    public void inputCaptureGambarMemotretLewatProviderFoto() throws Exception {
        pasangKamera();
        Bantu.bayang(w).getWebChromeClient().onShowFileChooser(w, cb, masukan(true, "image/*"));
        // With a camera installed, the output URI has the provider authority and the foto_ prefix,
        // and the page receives that same URI.
        Uri foto = potret(jpeg("MM", 1), Activity.RESULT_OK);
        assertTrue(foto.toString().startsWith("content://id.obbedor.cgi.foto/foto_"));
        assertArrayEquals(new Uri[] { foto }, dapat.get(0));
    }

    @Test
    public void inputCaptureTanpaKameraJatuhKePemilih() {
        // A capture request with no camera installed falls back to the document picker.
        Bantu.bayang(w).getWebChromeClient().onShowFileChooser(w, cb, masukan(true, "image/*"));
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
    }

    private String fotoKeHalaman() {
        Bantu.jalankanMain(0);
        String js = Bantu.bayang(w).getLastEvaluatedJavascript();
        // This takes the text between the first "('" and the first "')" in the last evaluated
        // script: the base64 photo, or empty when there is none.
        return js.substring(js.indexOf("('") + 2, js.indexOf("')"));
    }

    @Test
    public void androidKameraMengirimFotoDiputarSesuaiExif() throws Exception {
        // Without a camera, tersedia is false and ambil sends an empty string to the page.
        assertEquals(false, Bantu.panggil(w, "AndroidKamera", "tersedia"));
        Bantu.panggil(w, "AndroidKamera", "ambil", "user");
        assertEquals("", fotoKeHalaman());

        pasangKamera();
        assertEquals(true, Bantu.panggil(w, "AndroidKamera", "tersedia"));
        Bantu.panggil(w, "AndroidKamera", "ambil", "user");
        potret(jpeg("MM", 6), Activity.RESULT_OK);
        byte[] hasil = Base64.decode(fotoKeHalaman(), Base64.DEFAULT);
        Bitmap b = BitmapFactory.decodeByteArray(hasil, 0, hasil.length);
        // Orientation 6 turns the 40x20 photo into 20x40, a 90-degree rotation.
        assertEquals(20, b.getWidth());
        assertEquals(40, b.getHeight());

        Bantu.panggil(w, "AndroidKamera", "ambil", "environment");
        // A cancelled capture sends an empty string.
        potret(null, Activity.RESULT_CANCELED);
        assertEquals("", fotoKeHalaman());
    }

    @Test
    public void orientasiExifDibacaDariHeaderJpeg() throws Exception {
        // orientasiExif is private, so it is called by reflection with a File.
        Method baca = MainActivity.class.getDeclaredMethod("orientasiExif", File.class);
        baca.setAccessible(true);
        // Orientation 3, 8 and 6 give 180, 270 and 90. The mirrored value 2 and non-JPEG bytes
        // give 0.
        Object[][] kasus = {
            { jpeg("MM", 3), 180 }, { jpeg("II", 8), 270 }, { jpeg("II", 6), 90 },
            { jpeg("MM", 2), 0 },                        // cermin: tidak diputar
            { new byte[] { 'G', 'I', 'F', '8' }, 0 },    // bukan JPEG
        };
        File f = new File(a.getCacheDir(), "uji.jpg");
        for (Object[] k : kasus) {
            try (FileOutputStream o = new FileOutputStream(f)) { o.write((byte[]) k[0]); }
            assertEquals(k[1], baca.invoke(a, f));
        }
    }

    @Test
    public void palingBanyak12FotoLamaDisimpan() throws Exception {
        pasangKamera();
        File dir = a.getExternalFilesDir("kamera");
        dir.mkdirs();
        for (int i = 0; i < 15; i++) {
            File f = new File(dir, "lama_" + i + ".jpg");
            f.createNewFile();
            // File i gets timestamp 1,000,000 × (i + 1) ms, so lama_0 is the oldest and lama_14
            // the newest.
            f.setLastModified(1_000_000L * (i + 1));
        }
        Bantu.panggil(w, "AndroidKamera", "ambil", "user");
        // After ambil, 12 files remain; lama_2 is gone and lama_3 is kept, so the oldest are
        // removed first.
        assertEquals(12, dir.listFiles().length);
        assertFalse(new File(dir, "lama_2.jpg").exists());
        assertTrue(new File(dir, "lama_3.jpg").exists());
    }
}
