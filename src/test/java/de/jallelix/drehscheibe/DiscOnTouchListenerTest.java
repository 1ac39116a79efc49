/*
 * Drives DiscOnTouchListener directly with made-up touches on a ring of radius 60 around the
 * centre (100, 100). It then reads the turn back from the Matrix the listener was given and counts
 * it in steps. Each case puts the finger down at one angle and moves it through the others.
 */
package de.jallelix.drehscheibe;

import static org.junit.Assert.assertEquals;

import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.SoundPool;
import android.view.MotionEvent;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The turning rules, on a disc of 200 px. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DiscOnTouchListenerTest {
    /**
     * A finger put down at the first angle and moved through the others (degrees counterclockwise
     * from the right, as calcAngle counts); returns the steps turned, clockwise positive.
     */
    private static float steps(double... angles) {
        Matrix matrix = new Matrix();
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        DiscOnTouchListener listener = new DiscOnTouchListener(200, view, matrix, false,
                new SoundPool(1, AudioManager.STREAM_MUSIC, 0), 1);
        for (int i = 0; i < angles.length; i++) {
            double a = Math.toRadians(angles[i]);
            // Screen y grows downward, so y is 100 minus the sine term, which keeps the angles
            // counterclockwise; event times count up with the index.
            listener.onTouch(view, MotionEvent.obtain(0, i, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE,
                    (float) (100 + 60 * Math.cos(a)), (float) (100 - 60 * Math.sin(a)), 0));
        }
        return DrehscheibeActivityTest.turn(matrix) / DrehscheibeActivityTest.STEP;
    }

    @Test
    public void aCounterclockwiseDragTurnsCounterclockwise() {
        assertEquals(-1, steps(90, 110), 1e-3);
    }

    @Test
    public void crossesTheSeamBothWays() {
        // 5 to 345 is 20 degrees clockwise across 0/360, and 355 to 15 is 20 degrees
        // counterclockwise across it; both give a single step.
        assertEquals(1, steps(5, 345), 1e-3);
        assertEquals(-1, steps(355, 15), 1e-3);
    }

    @Test
    public void turnsAtMostOneStepPerMoveAndCarriesTheRest() {
        // 60 degrees is about 4.3 steps but turns only one. Later moves to the same point turn one
        // step each from the carried rest, so five moves give 4. 10 degrees is below one step of
        // about 13.85, so it turns none.
        assertEquals(1, steps(90, 30), 1e-3);
        assertEquals(4, steps(90, 30, 30, 30, 30, 30), 1e-3);
        assertEquals(0, steps(90, 80), 1e-3);
    }
}
