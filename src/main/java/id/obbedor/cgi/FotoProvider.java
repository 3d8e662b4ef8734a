/*
 * Serves photo files by mapping the last path segment of each content URI to a file in the app's
 * "kamera" folder, opened in whatever mode the caller asks for. A camera app can write a photo
 * through it, and the page can read the photo back. Only file access is supported: queries,
 * inserts, deletes and updates return null or 0.
 */
package id.obbedor.cgi;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * content://<paket>.foto/<nama>: berkas foto di folder "kamera" milik aplikasi, tempat
 * bukaKamera meminta app kamera menulis foto, dan dari mana WebView membacanya.
 */
public class FotoProvider extends ContentProvider {

    /**
     * Nothing needs setting up ahead of time, because the folder is resolved again on every
     * openFile call.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Folder yang sama dengan bukaKamera
        File dir = getContext().getExternalFilesDir("kamera");
        // getExternalFilesDir returns null when external storage is unavailable, so the folder
        // falls back to "kamera" under internal files.
        if (dir == null) dir = new File(getContext().getFilesDir(), "kamera");
        return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()),
                ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        // Every URI reports JPEG, whatever its name.
        return "image/jpeg";
    }

    @Override
    public Cursor query(Uri uri, String[] proyeksi, String pilih, String[] argPilih, String urut) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues nilai) {
        return null;
    }

    @Override
    public int delete(Uri uri, String pilih, String[] argPilih) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues nilai, String pilih, String[] argPilih) {
        return 0;
    }
}
