/*
 * Eases progress along a quarter sine wave: quick start, slowing as it reaches 1 at input 1.
 */
package flipboard.boxer.gui;

import android.view.animation.Interpolator;

public class FoldInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float input) {
        return (float)Math.sin(input * Math.PI / 2);
    }
}
