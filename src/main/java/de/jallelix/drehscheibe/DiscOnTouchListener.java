/*
 * Turns drags on a disc image into rotation steps of one letter each. A press stores the touch
 * angle around the disc centre. Each move compares the new angle with that stored angle. Once the
 * difference passes one letter's arc, the shared matrix turns by exactly one letter, a click may
 * play, and the stored angle advances by the same step. The rotation builds up in the matrix owned
 * by the caller.
 */
package de.jallelix.drehscheibe;

import android.graphics.Matrix;
import android.media.SoundPool;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class DiscOnTouchListener implements View.OnTouchListener {
    private int numberOfLetters = 26;
    /**
     * One letter's arc is 360 / 26 ≈ 13.85 degrees, and a drag must pass it before any step is
     * taken.
     */
    float letterSize = 360f / numberOfLetters;
    private double prevAngle;
    private double fixedAngle;
    private double soundAngle;
    private int size;
    private Matrix m;
    private ImageView v;
    private SoundPool soundPool;
    private boolean soundOn;
    private int sound;
    private String LOG_TAG = DiscOnTouchListener.class.getSimpleName();

    public DiscOnTouchListener(int size, ImageView view, Matrix matrix, boolean soundOn, SoundPool soundPool, int sound) {
        this.size = size;
        v = view;
        m = matrix;
        this.soundOn = soundOn;
        this.sound = sound;
        this.soundPool = soundPool;
    }

    private static int getQuadrant(double x, double y) {
        if (x >= 0) {
            return y >= 0 ? 1 : 4;
        } else {
            return y >= 0 ? 2 : 3;
        }
    }


    @Override
    public boolean onTouch(View view, MotionEvent event) {

        int action = event.getAction();
        int direktion;
        double degree;

        switch (action) {
            case (MotionEvent.ACTION_DOWN):
                prevAngle = calcAngle(event.getX(), event.getY(), size);
                break;
            case (MotionEvent.ACTION_MOVE): {
                double angle = calcAngle(event.getX(), event.getY(), size);
                degree = prevAngle - angle;
                // Brings the difference into -180..180 so that crossing 0 degrees is not read as a
                // near-full turn: prev 350 and now 10 give 340, then 340 - 360 = -20.
                if (Math.abs(degree) > 180) {
                    if (prevAngle > angle) degree -= 360;
                    else degree = degree + 360;
                }
                direktion = 1;
                if (degree < 0) direktion = -1;
                // Each move event takes at most one step, even when the drag covers several
                // letters. The rest stays in the difference and is used by the next event.
                if (Math.abs(degree) > letterSize) {
                    rotateDisk(direktion * letterSize, m, v, size);
                    if (soundOn) soundPool.play(sound, 1, 1, 0, 0, 1);
                    // Moves the reference by the step taken: prev 350 with direktion -1 becomes
                    // mod(363.85, 360) = 3.85.
                    prevAngle = mod(prevAngle - direktion * letterSize, 360);
                }
                break;
            }
            default:
                break;

        }
        // Returning true consumes ACTION_DOWN, and Android needs that to keep sending the
        // following move events to this view.
        return true;

    }

    public void setSound(boolean soundOn) {
        this.soundOn = soundOn;
    }

    public void releaseSoundpool() {
        soundPool.release();
    }

    private void rotateDisk(float degree, Matrix m, ImageView view, int size) {
        m.postRotate(degree, size / 2, size / 2);
        view.setImageMatrix(m);
    }

    /**
     * Returns the counter-clockwise angle of the touch about the disc centre, from 0 to 360.
     * Screen y is flipped so that up is positive. Each quadrant maps the -90..90 range of asin
     * onto its own 90-degree span. At the exact centre hypot is zero and the result is NaN.
     */
    private double calcAngle(double xTouch, double yTouch, int size) {
        //Mittelpunkt der Scheibe
        double x = xTouch - size / 2d;
        double y = (size - yTouch) - size / 2d;
        double degree = 0;
        //Aktuelle Position
        switch (getQuadrant(x, y)) {
            case 1: {
                degree = Math.asin(y / Math.hypot(x, y)) * 180 / Math.PI;
                break;
            }
            case 2: {
                degree = 180 - (Math.asin(y / Math.hypot(x, y)) * 180 / Math.PI);
                break;
            }
            case 3: {
                degree = 180 - (Math.asin(y / Math.hypot(x, y)) * 180 / Math.PI);
                break;
            }
            case 4: {
                degree = 360 + (Math.asin(y / Math.hypot(x, y)) * 180 / Math.PI);
                break;
            }
        }
        return degree;
    }

    /**
     * Unlike Java's %, the result always lies in [0, y) for positive y: mod(-5, 360) = 355.
     */
    private double mod(double x, double y) {
        return (x % y + y) % y;
    }
}
