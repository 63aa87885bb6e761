/*
 * Exponential curves on powers of 2, with the exponent scaled by 10 over the duration; endpoints
 * are handled explicitly because the raw formulas stop about 0.001 of changeValue away from them.
 */
package com.dorrodex.transitions;

public class ExponentialEasing implements Easing {

    @Override
    public float easeOut(float elapsedTime, float startValue, float changeValue, float duration) {
        // Exact duration returns the target, since the formula alone gives 1 - 2^-10, about 0.999
        // of changeValue.
        return elapsedTime==duration ? startValue + changeValue : changeValue * (-(float)Math.pow(2, -10 * elapsedTime / duration) + 1) + startValue;
    }

    @Override
    public float easeInOut(float elapsedTime, float startValue, float changeValue, float duration) {
        if (elapsedTime==0) return startValue;
        if (elapsedTime==duration) return startValue + changeValue;

        // Time is normalised to 0..2; the first half rises as 2^(10(t-1)) up to 0.5 of
        // changeValue, and the pre-decrement in the second half shifts t back into 0..1.
        if ((elapsedTime /= (duration * 0.5)) < 1) return changeValue * 0.5f* (float)Math.pow(2, 10 * (elapsedTime - 1)) + startValue;
        return changeValue * 0.5f* (-(float)Math.pow(2, -10 * --elapsedTime) + 2) + startValue;
    }

    @Override
    public float easeIn(float elapsedTime, float startValue, float changeValue, float duration) {
        // Subtracting 0.001 * changeValue offsets the 2^-10 ≈ 0.000977 left at time zero, so
        // values just after zero sit close to startValue; at elapsedTime equal to duration this
        // gives startValue + 0.999 * changeValue.
        return (elapsedTime == 0) ? startValue : changeValue * (float)Math.pow(2, 10 * (elapsedTime / duration - 1)) + startValue - changeValue * 0.001f;
    }
}
