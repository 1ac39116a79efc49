/*
 * Shows two stacked disc images that can each be turned by dragging, with a sound checkbox whose
 * state is saved in shared preferences. onCreate prepares the sound, bitmaps and matrices, then
 * registers a layout callback. Sizes are known only after layout, so that callback scales the
 * bitmaps, places both views and attaches one DiscOnTouchListener per disc. The bitmaps and
 * matrices are static, so they outlive a recreated activity in the same process. onStart restores
 * the checkbox and onStop stores it.
 */
package de.jallelix.drehscheibe;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class DrehscheibeActivity extends Activity {
    public static final String PREFS_NAME = "Settings";

    private CheckBox soundButton;
    private boolean soundOn = false;

    private int outer_width, outer_height, inner_width, inner_height, inner_size, outer_size;
    private ImageView outer_view, inner_view;
    int top_margin = 50, l_r_margin = 20;
    private static Bitmap outer_scaled, outer_orig, inner_scaled, inner_orig;
    private DiscOnTouchListener inner_listener, outer_listener;
    private static Matrix outer_matrix, inner_matrix;

    @SuppressWarnings("deprecation")
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drehscheibe);
        FrameLayout lay1 = findViewById(R.id.ds_l1);
        GlobalState state = (GlobalState) getApplicationContext();
        // setBackground exists only from API 16 (Jelly Bean), so older versions need the
        // deprecated call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) //noinspection deprecation
            lay1.setBackgroundDrawable(state.getBackground());
        else lay1.setBackground(state.getBackground());

        // At most one stream plays at a time. load returns the sound id that the listeners later
        // pass to play.
        SoundPool soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        int sound = soundPool.load(this, R.raw.click, 1);

        soundButton = findViewById(R.id.checkSound);
        soundButton.setChecked(false);
        soundButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                soundOn = compoundButton.isChecked();
                // Before the first layout pass there are no listeners yet; that pass gives them soundOn.
                if (inner_listener == null) return;
                inner_listener.setSound(soundOn);
                outer_listener.setSound(soundOn);
            }
        });

        // The fields are static, so each image is decoded once per process and reused by later
        // activity instances.
        if (inner_orig == null || outer_orig == null) {
            inner_orig = BitmapFactory.decodeResource(getResources(), R.drawable.inner_disc);
            outer_orig = BitmapFactory.decodeResource(getResources(), R.drawable.outer_disc);
        }
        // Resets to identity so that translations and rotations from an earlier activity instance
        // do not add to the ones applied in the layout callback.
        if (inner_matrix != null && outer_matrix != null) {
            inner_matrix.reset();
            outer_matrix.reset();
        } else {
            inner_matrix = new Matrix();
            outer_matrix = new Matrix();
        }
        outer_view = findViewById(R.id.ds_outer_disk);
        inner_view = findViewById(R.id.ds_inner_disk);

        outer_view.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // onGlobalLayout runs on every layout pass, but the sizing work runs only
                        // until outer_width and outer_height are set. The listeners below are
                        // rebuilt on every pass and share the same matrices, so the disc rotation
                        // is kept.
                        if (outer_height == 0 || outer_width == 0) {

                            Resources r = getResources();
                            // Converts 20 dp to pixels, for example 40 px at density 2. The outer
                            // width and height are the view's size minus this border.
                            int l_r_border = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, l_r_margin,
                                    r.getDisplayMetrics()));

                            outer_width = outer_view.getWidth() - l_r_border;
                            outer_height = outer_view.getHeight() - l_r_border;
                            outer_size = Math.min(outer_height ,outer_width);

                            Matrix s = new Matrix();
                            // Each axis is scaled by min / its own size, so the result is a square
                            // outer_size pixels wide whatever the source shape: a 1000 px source
                            // in a 680 px space gets factor 0.68.
                            s.postScale(((float) Math.min(outer_width,outer_height) / outer_orig.getWidth()), ((float) Math.min(outer_width,outer_height) / outer_orig.getHeight()));
                            outer_scaled = Bitmap.createBitmap(outer_orig, 0, 0, outer_orig.getWidth(), outer_orig.getHeight(), s, false);
                            // In a portrait view the square is outer_width wide, so tX and tY are
                            // 0. In a wider view both become (outer_width - outer_size) / 2.
                            float tX = (outer_width / 2 - outer_scaled.getWidth() / 2);
                            float tY = (outer_width / 2 - outer_scaled.getHeight() / 2);
                            outer_matrix.postTranslate(tX, tY);

                            // The inner image gets the same offset in its own matrix, and its view
                            // is moved by the margins set below.
                            inner_matrix.postTranslate(tX, tY);

                            // The inner disc is 78% of the outer space, truncated by integer
                            // division: 680 gives 530.
                            inner_width = outer_width * 78 / 100;
                            inner_height = outer_height * 78 / 100;
                            inner_size = Math.min(inner_height ,inner_width);

                            Matrix s1 = new Matrix();
                            s1.postScale(((float) Math.min(inner_width,inner_height) / inner_orig.getWidth()), ((float) Math.min(inner_height,inner_width) / inner_orig.getHeight()));
                            inner_scaled = Bitmap.createBitmap(inner_orig, 0, 0, inner_orig.getWidth(), inner_orig.getHeight(), s1, false);

                            int t_border = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, top_margin,
                                    r.getDisplayMetrics()));

                            RelativeLayout.LayoutParams par = (RelativeLayout.LayoutParams) inner_view.getLayoutParams();
                            // Centres the inner view on the outer one. With 680 and 530 both
                            // margins gain 75 px on top of the outer view's own top and left
                            // margins.
                            par.topMargin = ((outer_width - inner_width) / 2) + t_border;
                            par.leftMargin = (l_r_border / 2) + ((outer_width - inner_width) / 2);
                            inner_view.setLayoutParams(par);

                            RelativeLayout.LayoutParams par1 = (RelativeLayout.LayoutParams) outer_view.getLayoutParams();
                            par1.topMargin = t_border;
                            par1.leftMargin = (l_r_border / 2);
                            outer_view.setLayoutParams(par1);

                            outer_view.setImageBitmap(outer_scaled);
                            outer_view.setImageMatrix(outer_matrix);
                            inner_view.setImageBitmap(inner_scaled);
                            inner_view.setImageMatrix(inner_matrix);
                        }
                        // Each listener copies soundOn as it is at this pass. Later checkbox
                        // changes reach the listeners through setSound.
                        inner_listener = new DiscOnTouchListener(inner_size, inner_view, inner_matrix, soundOn, soundPool, sound);
                        outer_listener = new DiscOnTouchListener(outer_size, outer_view, outer_matrix, soundOn, soundPool, sound);
                        inner_view.setOnTouchListener(inner_listener);
                        outer_view.setOnTouchListener(outer_listener);
                    }
                }
        );

    }

    @Override
    protected void onStop() {
        super.onStop();
//        Speichern der Settings
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("sound", soundButton.isChecked());
        // commit writes synchronously, so the value is stored before the activity can be killed.
        editor.commit();
    }

    @Override
    protected void onStart() {
        super.onStart();
//        Laden der Settings
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Setting the checkbox fires onCheckedChanged, which updates soundOn and, once the
        // listeners exist, their sound flag. The default is off.
        soundButton.setChecked(settings.getBoolean("sound", false));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        inner_listener.releaseSoundpool();
        outer_listener.releaseSoundpool();
        // The background comes from the Application and outlives this activity, so its callback to
        // the view is cleared before the views are detached.
        unbindDrawables(findViewById(R.id.ds_l1));
        System.gc();
    }
    /**
     * Clears the view's background callback first, then recurses into every child, and only then
     * removes all children from the group.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }
}
