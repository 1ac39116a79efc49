/*
 * Checks the app end to end through the activity as Robolectric creates and lays it out. Touches
 * go to the disc views, taps go to the whole window, and the tests then look at each disc's image
 * matrix, its listener's SoundPool and the shared preferences. The helpers turn, dragClockwise,
 * tap and sounds are shared by the tests. turn and STEP are also used by DiscOnTouchListenerTest.
 * Each test calls start first, which also sets controller for later lifecycle calls.
 */
package de.jallelix.drehscheibe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.SoundPool;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

/** The app's jobs, through the activity as Robolectric starts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrehscheibeActivityTest {
    /**
     * One step is 360/26, about 13.85 degrees; every turn the tests expect is a whole number of
     * these.
     */
    static final float STEP = 360f / 26;
    private ActivityController<DrehscheibeActivity> controller;

    private DrehscheibeActivity start() {
        controller = Robolectric.buildActivity(DrehscheibeActivity.class).setup();
        return controller.get();
    }

    /** The disc's turn in degrees, clockwise on screen positive. */
    static float turn(Matrix matrix) {
        float[] v = new float[9];
        matrix.getValues(v);
        // For a pure rotation by t, MSKEW_Y holds sin t and MSCALE_X holds cos t, so atan2 gives t
        // in (-180, 180]. Since y grows downward, a positive t looks clockwise.
        return (float) Math.toDegrees(Math.atan2(v[Matrix.MSKEW_Y], v[Matrix.MSCALE_X]));
    }

    private static ImageView disc(DrehscheibeActivity activity, int id) {
        return activity.findViewById(id);
    }

    /** A clockwise drag of 20 degrees at the top of the disc. */
    private static void dragClockwise(ImageView disc) {
        // Works in the drawable's own frame: c is its centre and r is half its radius. The finger
        // goes down straight above the centre (90 degrees) and moves to 70 degrees. That is 20
        // degrees clockwise, more than one STEP and less than two.
        float c = disc.getDrawable().getIntrinsicWidth() / 2f, r = c / 2;
        double a = Math.toRadians(70);
        disc.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, c, c - r, 0));
        disc.dispatchTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_MOVE,
                (float) (c + r * Math.cos(a)), (float) (c - r * Math.sin(a)), 0));
    }

    /** A finger's tap on the box, sent to the whole window as the screen would. */
    private static void tap(DrehscheibeActivity activity, View box) {
        int[] at = new int[2];
        box.getLocationInWindow(at);
        float x = at[0] + box.getWidth() / 2f, y = at[1] + box.getHeight() / 2f;
        // Sending the touches to the decor view, not to the box, lets the window's hit-testing
        // find the box at those coordinates.
        View window = activity.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_UP, x, y, 0));
        // The click runs as posted work after ACTION_UP, so the main looper must be idled before
        // the box shows the new state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ShadowSoundPool sounds(ImageView disc) {
        // Reads the listener's field named soundPool by reflection, so renaming that field breaks
        // these tests.
        return shadowOf((SoundPool) ReflectionHelpers.getField(shadowOf(disc).getOnTouchListener(), "soundPool"));
    }

    @Test
    public void startShowsTheBackgroundCentredDiscsAndTheBox() {
        DrehscheibeActivity activity = start();
        GlobalState state = (GlobalState) activity.getApplication();
        DisplayMetrics screen = activity.getResources().getDisplayMetrics();
        assertSame(state.getBackground(), activity.findViewById(R.id.ds_l1).getBackground());
        assertEquals(screen.widthPixels, state.getBackground().getBitmap().getWidth());
        assertEquals(screen.heightPixels, state.getBackground().getBitmap().getHeight());
        assertNotSame(Typeface.create("monospace", Typeface.NORMAL), Typeface.MONOSPACE);

        ImageView outer = disc(activity, R.id.ds_outer_disk), inner = disc(activity, R.id.ds_inner_disk);
        View parent = (View) outer.getParent();
        // The border is 20 dp in pixels. The inner size uses integer division, so it is rounded
        // down.
        int border = Math.round(20 * screen.density);
        int outerSize = outer.getDrawable().getIntrinsicWidth(), innerSize = inner.getDrawable().getIntrinsicWidth();
        assertEquals(Math.min(parent.getWidth(), parent.getHeight()) - border, outerSize);
        assertEquals((parent.getWidth() - border) * 78 / 100, innerSize);
        // The centres must agree to within 1 px, which allows for halving odd sizes.
        assertEquals(outer.getLeft() + outerSize / 2f, inner.getLeft() + innerSize / 2f, 1);
        assertEquals(outer.getTop() + outerSize / 2f, inner.getTop() + innerSize / 2f, 1);
        assertTrue(activity.findViewById(R.id.checkSound).isShown());
    }

    /** A clockwise drag on one disc turns it a step clockwise; the other stays. */
    private void assertADragTurnsOnly(int dragged, int other) {
        DrehscheibeActivity activity = start();
        dragClockwise(disc(activity, dragged));
        assertEquals(STEP, turn(disc(activity, dragged).getImageMatrix()), 1e-3);
        assertEquals(0, turn(disc(activity, other).getImageMatrix()), 1e-3);
    }

    @Test
    public void draggingTheOuterDiscTurnsItAlone() {
        assertADragTurnsOnly(R.id.ds_outer_disk, R.id.ds_inner_disk);
    }

    @Test
    public void draggingTheInnerDiscTurnsItAlone() {
        assertADragTurnsOnly(R.id.ds_inner_disk, R.id.ds_outer_disk);
    }

    @Test
    public void aStepClicksOnlyWhileTheBoxIsChecked() {
        DrehscheibeActivity activity = start();
        ImageView outer = disc(activity, R.id.ds_outer_disk), inner = disc(activity, R.id.ds_inner_disk);
        dragClockwise(outer);
        // Each disc has its own listener and pool, so each check looks at the pool of the disc
        // that was just dragged.
        assertFalse(sounds(outer).wasResourcePlayed(R.raw.click));
        tap(activity, activity.findViewById(R.id.checkSound));
        dragClockwise(inner);
        assertTrue(sounds(inner).wasResourcePlayed(R.raw.click));
    }

    @Test
    public void theSoundSettingIsLoadedAndSaved() {
        SharedPreferences settings = RuntimeEnvironment.getApplication()
                .getSharedPreferences(DrehscheibeActivity.PREFS_NAME, Context.MODE_PRIVATE);
        // commit writes the setting before the activity starts, so the activity finds it set to
        // true when it starts.
        settings.edit().putBoolean("sound", true).commit();
        DrehscheibeActivity activity = start();
        CheckBox box = activity.findViewById(R.id.checkSound);
        assertTrue(box.isChecked());
        ImageView outer = disc(activity, R.id.ds_outer_disk);
        dragClockwise(outer);
        assertTrue(sounds(outer).wasResourcePlayed(R.raw.click));

        box.setChecked(false);
        controller.pause().stop();
        // The default of true means this passes only if false was really written while pausing or
        // stopping.
        assertFalse(settings.getBoolean("sound", true));
    }

    @Test
    public void aRecreatedActivityStartsUnturnedWithTheBoxAndCloses() {
        DrehscheibeActivity activity = start();
        dragClockwise(disc(activity, R.id.ds_outer_disk));
        ((CheckBox) activity.findViewById(R.id.checkSound)).setChecked(true);

        activity = controller.recreate().get();
        // recreate builds a new activity; idling runs any posted work before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        ImageView outer = disc(activity, R.id.ds_outer_disk);
        // The turn does not survive recreation, while the checked box does and still makes the new
        // disc click.
        assertEquals(0, turn(outer.getImageMatrix()), 1e-3);
        assertTrue(((CheckBox) activity.findViewById(R.id.checkSound)).isChecked());
        dragClockwise(outer);
        assertTrue(sounds(outer).wasResourcePlayed(R.raw.click));
        controller.pause().stop().destroy();
    }
}
