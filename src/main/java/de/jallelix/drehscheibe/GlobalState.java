/*
 * Application object that, at start-up, builds one screen-filling background drawable for
 * activities to fetch and replaces a built-in typeface with a font from assets.
 */
package de.jallelix.drehscheibe;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.lang.reflect.Field;

public class GlobalState extends Application{
    private String LOG_TAG = GlobalState.class.getSimpleName();
    private BitmapDrawable background;


    @Override
    public void onCreate() {
        super.onCreate();
        loadBackground();
        setDefaultFont("MONOSPACE","AUGM_2.ttf");
    }

    public BitmapDrawable getBackground() {
        return background;
    }

    private void loadBackground(){
        Log.i(LOG_TAG, "Loading background...");
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);

        Bitmap bitmapOrg = BitmapFactory.decodeResource(getResources(),
                R.drawable.background_rgb);

        float widthB = bitmapOrg.getWidth();
        float heightB = bitmapOrg.getHeight();

        int targetW = metrics.widthPixels;
        int targetH = metrics.heightPixels;

        float qw = targetW / widthB;
        float qh = targetH / heightB;
        // Auf diese Skalierung müssen wir dann wohl achten
        float q = Math.max(qw, qh);

        float w1 = widthB * q;
        float h1 = heightB * q;

        // Negative offsets centre the overflow. In that example l = (1080 - 1920) / 2 = -420 and t
        // = 0, so 420 px are cut off on each side.
        float l = (targetW - w1) / 2;
        float t = (targetH - h1) / 2;

        RectF targetRect = new RectF(l, t, l + w1, t + h1);

        // Erzeuge ein neues Bitmap mit der Breite und Höhe des Displays
        Bitmap scaledBitmap = Bitmap.createBitmap(targetW, targetH,
                bitmapOrg.getConfig());
        // A null source rectangle scales the whole bitmap into targetRect, and anything outside
        // the display-sized canvas is clipped.
        Canvas canvas = new Canvas(scaledBitmap);
        // Rechne das vorhandene Bitmap ins Canvas um, also direkt ins Zielbild
        canvas.drawBitmap(bitmapOrg, null, targetRect, null);

        // Und nun das neue Bitmap.
        background = new BitmapDrawable(getResources(),scaledBitmap);
    }

    /**
     * Uses reflection to overwrite the static Typeface field named typefaceFieldName, so text
     * using that built-in face is drawn with the asset font. If the field is missing or cannot be
     * accessed, the stack trace is printed and the default face stays.
     */
    public void setDefaultFont(String typefaceFieldName, String fontName) {
        Typeface regular = Typeface.createFromAsset(getAssets(), fontName);
        try {
            Field defaultTypeface = Typeface.class.getDeclaredField(typefaceFieldName);
            defaultTypeface.setAccessible(true);
            defaultTypeface.set(null, regular);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }
}
