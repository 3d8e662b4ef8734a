package id.obbedor.cgi;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Layar pembuka: putih dengan kotak merah "B" di tengah (sama dengan tanda di
 * halaman error), menutupi seluruh jendela sampai halaman pertama selesai dimuat.
 */
final class SplashLayar {

    private static View layar;          // splash yang sedang tampil; null = tidak ada
    private static long waktuPasang;    // SystemClock.uptimeMillis() saat dipasang
    private static int minimal;         // lama tampil minimal (ms)

    private SplashLayar() {}

    /** Pasang splash di atas layout yang baru di-set, minimal tampil ms milidetik. */
    static void pasang(Activity a, int ms) {
        float rapat = a.getResources().getDisplayMetrics().density;

        FrameLayout latar = new FrameLayout(a);
        latar.setBackgroundColor(Color.WHITE);
        // Sentuhan tidak tembus ke WebView di bawahnya selama splash tampil
        latar.setClickable(true);

        GradientDrawable kotak = new GradientDrawable();
        kotak.setColor(Color.parseColor("#d71920"));
        kotak.setCornerRadius(16 * rapat);

        TextView b = new TextView(a);
        b.setText("B");
        b.setTextColor(Color.WHITE);
        b.setTextSize(44f);
        b.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
        b.setGravity(Gravity.CENTER);
        b.setBackground(kotak);
        int sisi = Math.round(76 * rapat);
        latar.addView(b, new FrameLayout.LayoutParams(sisi, sisi, Gravity.CENTER));

        ((ViewGroup) a.getWindow().getDecorView()).addView(latar, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layar = latar;
        waktuPasang = SystemClock.uptimeMillis();
        minimal = ms;
    }

    /** Dipanggil tiap onPageFinished: splash dilepas setelah waktu minimalnya lewat. */
    static void halamanSelesai() {
        final View v = layar;
        if (v == null) return;
        // Panggilan berikutnya tidak berbuat apa-apa
        layar = null;
        Runnable lepas = new Runnable() {
            @Override public void run() {
                if (v.getParent() != null) ((ViewGroup) v.getParent()).removeView(v);
            }
        };
        long sisa = minimal - (SystemClock.uptimeMillis() - waktuPasang);
        if (sisa > 0) v.postDelayed(lepas, sisa);
        else lepas.run();
    }
}
