/*
 * Back easing curves that move past an end of the range: easeIn first dips below startValue,
 * easeOut overshoots the target and settles back, and easeInOut does both with a larger overshoot.
 */
package com.dorrodex.transitions;

public class BackEasing implements Easing {

    /**
     * Amount of overshoot that will be added to end values of animations.
     */
    public float overshoot = 1.70158f;


    @Override
    public float easeOut(float elapsedTime, float startValue, float changeValue, float duration) {
        // elapsedTime is rebased to t/d - 1, running from -1 to 0; at t = 0 the bracket is 1 *
        // (-2.70158 + 1.70158) + 1 = 0, giving startValue, and at t = d it is 1.
        return changeValue * ((elapsedTime = elapsedTime / duration - 1) * elapsedTime * ((overshoot + 1) * elapsedTime + overshoot) + 1) + startValue;
    }

    @Override
    public float easeInOut(float elapsedTime, float startValue, float changeValue, float duration) {
        // The overshoot is scaled by 1.525 for the two-sided curve, about 2.595 with the default.
        float s = overshoot * 1.525f;
        // Dividing by half the duration maps elapsed time onto 0..2; below 1 is the ease-in half,
        // and the second branch shifts by 2 to reuse the ease-out shape.
        if ((elapsedTime /= (duration * 0.5)) < 1) {
            return changeValue * 0.5f * (elapsedTime * elapsedTime * ((( s) + 1) * elapsedTime - s)) + startValue;
        }
        return changeValue / 2 * ((elapsedTime -= 2) * elapsedTime * ((( s) + 1) * elapsedTime + s) + 2) + startValue;
    }

    @Override
    public float easeIn(float elapsedTime, float startValue, float changeValue, float duration) {
        return changeValue*(elapsedTime/=duration)*elapsedTime*(((overshoot+1)*elapsedTime)-overshoot) + startValue;
    }
}
