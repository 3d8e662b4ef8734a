/*
 * Launches the app in Robolectric, prints the URL the main WebView loaded, and saves a PNG of the
 * whole window to target/layar.png. With native graphics mode the drawing produces real pixels.
 */
package id.obbedor.cgi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** Start aplikasi: mvn -q test -Dtest=Jalankan (Robolectric berperan sebagai ponsel). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Jalankan {

    @Test
    public void jalankan() throws Exception {
        MainActivity a = Bantu.mulai();
        View dekor = a.getWindow().getDecorView();
        System.out.println(Bantu.bayang(Bantu.webView(a)).getLastLoadedUrl());

        // The bitmap matches the decor view's measured size, so the laid-out window is captured,
        // splash included.
        Bitmap gambar = Bitmap.createBitmap(dekor.getWidth(), dekor.getHeight(), Bitmap.Config.ARGB_8888);
        dekor.draw(new Canvas(gambar));
        try (FileOutputStream out = new FileOutputStream(new File("target", "layar.png"))) {
            gambar.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
