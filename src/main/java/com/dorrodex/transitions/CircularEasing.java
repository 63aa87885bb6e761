/*
 * Quarter-circle easing curves: easeIn follows 1 - sqrt(1 - t^2) and easeOut sqrt(1 - (t - 1)^2)
 * on normalised time, with easeInOut joining half-size copies of each.
 */
package com.dorrodex.transitions;

public class CircularEasing implements Easing {

    @Override
    public float easeOut(float elapsedTime, float startValue, float changeValue, float duration) {
        return changeValue * (float) Math.sqrt(1 - (elapsedTime = elapsedTime / duration - 1) * elapsedTime) + startValue;
    }

    @Override
    public float easeInOut(float elapsedTime, float startValue, float changeValue, float duration) {
        if ((elapsedTime /= (duration * 0.5)) < 1)
            return -changeValue * 0.5f* ( (float) Math.sqrt(1 - elapsedTime * elapsedTime) - 1) + startValue;
        return changeValue * 0.5f* ( (float) Math.sqrt(1 - (elapsedTime -= 2) * elapsedTime) + 1) + startValue;
    }

    @Override
    public float easeIn(float elapsedTime, float startValue, float changeValue, float duration) {
        // Elapsed time past duration makes the sqrt argument negative, so the result is NaN;
        // callers must keep elapsedTime within 0..duration.
        return -changeValue * ((float) Math.sqrt(1 - (elapsedTime /= duration) * elapsedTime) - 1) + startValue;
    }
}
