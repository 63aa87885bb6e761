/*
 * Fourth-power easing: easeIn is t^4 on normalised time, easeOut is 1 - (t - 1)^4, and easeInOut
 * runs half-size copies of each over the two halves.
 */
package com.dorrodex.transitions;

public class QuarticEasing implements Easing {

    @Override
    public float easeOut(float elapsedTime, float startValue, float changeValue, float duration) {
        // Halfway through, t - 1 is -0.5, so this gives 1 - 0.0625 = 0.9375 of changeValue,
        // against 0.0625 for easeIn.
        return -changeValue * ((elapsedTime = elapsedTime / duration - 1) * elapsedTime * elapsedTime * elapsedTime - 1) + startValue;
    }

    @Override
    public float easeInOut(float elapsedTime, float startValue, float changeValue, float duration) {
        // Time is normalised to 0..2; the second branch subtracts 2 so t runs -1..0, and the value
        // rises from half to all of changeValue.
        if ((elapsedTime /= (duration * 0.5f)) < 1) return changeValue * 0.5f * elapsedTime * elapsedTime * elapsedTime * elapsedTime + startValue;
        return -changeValue * 0.5f * ((elapsedTime -= 2) * elapsedTime * elapsedTime * elapsedTime - 2) + startValue;
    }

    @Override
    public float easeIn(float elapsedTime, float startValue, float changeValue, float duration) {
        return changeValue * (elapsedTime /= duration) * elapsedTime * elapsedTime * elapsedTime + startValue;
    }
}
