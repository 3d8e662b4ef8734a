/*
 * Tests the page's file-saving and printing bridges. Saves go through a fake MediaStore provider
 * registered under the "media" authority. It records the inserted values and writes every opened
 * file to one cache file, so the test can check the name, type, folder and bytes. Printing is
 * caught by a PrintManager shadow that records the job name and attributes. Saving runs off the
 * main thread, so the simpan helper polls for its toast while draining the main looper.
 */
package id.obbedor.cgi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BerkasTest.BayangCetak.class)
public class BerkasTest {

    /** Layanan cetak milik host: di sini hanya mencatat pekerjaan cetak. */
    @Implements(PrintManager.class)
    public static class BayangCetak {
        /**
         * These fields are static, so they keep the last job across tests;
         * cetakA4DenganNamaDokumen clears nama itself where that matters.
         */
        static String nama;
        static PrintAttributes atribut;

        @Implementation
        protected PrintJob print(String n, PrintDocumentAdapter adapter, PrintAttributes at) {
            nama = n;
            atribut = at;
            // null is returned because the tests only read the recorded fields.
            return null;
        }
    }

    /** MediaStore milik host: satu baris Downloads, isinya ke satu berkas. */
    public static class MediaPalsu extends ContentProvider {
        ContentValues nilai;
        /**
         * When tolak is set, insert returns null, as a refusing MediaStore would, and the app must
         * report a failure.
         */
        boolean tolak;
        File berkas;

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues cv) {
            nilai = cv;
            // A successful insert returns the collection URI with "1" appended.
            return tolak ? null : Uri.withAppendedPath(uri, "1");
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) {
            // Every open, whatever the URI, goes to the single cache file "unduhan", so the test
            // can read back exactly what was written.
            berkas = new File(getContext().getCacheDir(), "unduhan");
            try { return ParcelFileDescriptor.open(berkas, ParcelFileDescriptor.parseMode(mode)); }
            catch (Exception e) { throw new RuntimeException(e); }
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private MainActivity a;
    private WebView w;
    private MediaPalsu media;

    @Before
    public void siapkan() {
        a = Bantu.mulai();
        w = Bantu.webView(a);
        // "media" is the MediaStore authority, so the app's resolver inserts and opens reach this
        // fake.
        media = Robolectric.setupContentProvider(MediaPalsu.class, "media");
    }

    /** simpan berjalan di thread sendiri; toast-nya datang lewat UI thread. */
    private String simpan(String nama, String mime, String base64) throws Exception {
        int sebelum = ShadowToast.shownToastCount();
        Bantu.panggil(w, "AndroidBerkas", "simpan", nama, mime, base64);
        // The loop polls up to 500 times at 10 ms each, about 5 s, and drains the main looper each
        // time, because the toast is posted from the worker to the UI thread.
        for (int i = 0; i < 500 && ShadowToast.shownToastCount() == sebelum; i++) {
            Thread.sleep(10);
            Bantu.jalankanMain(0);
        }
        // If no new toast came, this returns the text of the previous toast, or null.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void simpanBerkasKeUnduhan() throws Exception {
        byte[] isi = { '%', 'P', 'D', 'F', 0, 1 };
        String b64 = Base64.encodeToString(isi, Base64.DEFAULT);
        // "a/b:c.pdf" becomes "a_b_c.pdf": the slash and the colon are both replaced with
        // underscores.
        assertEquals("Berkas tersimpan di folder Unduhan: a_b_c.pdf", simpan("a/b:c.pdf", "application/pdf", b64));
        assertEquals("a_b_c.pdf", media.nilai.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("application/pdf", media.nilai.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("Download", media.nilai.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertArrayEquals(isi, Files.readAllBytes(media.berkas.toPath()));

        // A blank name falls back to "berkas-" plus digits, and an empty MIME type falls back to
        // application/octet-stream.
        simpan(" ", "", b64);
        assertTrue(media.nilai.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches("berkas-\\d+"));
        assertEquals("application/octet-stream", media.nilai.getAsString(MediaStore.MediaColumns.MIME_TYPE));
    }

    @Test
    public void simpanKosongAtauDitolakMediaStore() throws Exception {
        // An empty payload must insert nothing and show no toast. There is no toast to wait for,
        // so a fixed 50 ms wait and one drain are used instead.
        Bantu.panggil(w, "AndroidBerkas", "simpan", "a.txt", "text/plain", "");
        Thread.sleep(50);
        Bantu.jalankanMain(0);
        assertNull(media.nilai);
        assertNull(ShadowToast.getLatestToast());

        media.tolak = true;
        // A non-empty payload reaches insert, which returns null here, and that gives the failure
        // toast.
        assertEquals("Gagal menyimpan berkas.", simpan("a.txt", "text/plain", "YQ=="));
    }

    @Test
    public void cetakA4DenganNamaDokumen() throws Exception {
        Bantu.panggil(w, "AndroidCetak", "cetakDengan", "Nota");
        assertEquals("Nota", BayangCetak.nama);
        // The job name comes from the argument, and the paper size is A4.
        assertEquals(PrintAttributes.MediaSize.ISO_A4, BayangCetak.atribut.getMediaSize());
        // A blank name falls back to "Dokumen".
        Bantu.panggil(w, "AndroidCetak", "cetakDengan", " ");
        assertEquals("Dokumen", BayangCetak.nama);
        // nama is cleared so the next assertion proves that cetak with no arguments sets "Dokumen"
        // itself.
        BayangCetak.nama = null;
        Bantu.panggil(w, "AndroidCetak", "cetak");
        assertEquals("Dokumen", BayangCetak.nama);
    }
}
