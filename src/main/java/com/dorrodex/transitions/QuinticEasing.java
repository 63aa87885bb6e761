/*
 * Fifth-power easing: easeIn is t^5 on normalised time, easeOut is (t - 1)^5 + 1, and easeInOut
 * splits the duration into an accelerating half and a decelerating half.
 */
package com.dorrodex.transitions;

public class QuinticEasing implements Easing {

    @Override
    public float easeOut(float elapsedTime, float startValue, float changeValue, float duration) {
        // The odd power keeps the sign of t - 1, so no leading minus is needed; at half time this
        // gives -0.03125 + 1 = 0.96875 of changeValue.
        return changeValue * ((elapsedTime = elapsedTime / duration - 1) * elapsedTime * elapsedTime * elapsedTime * elapsedTime + 1) + startValue;
    }

    @Override
    public float easeInOut(float elapsedTime, float startValue, float changeValue, float duration) {
        // Time is normalised to 0..2; at exactly 1 the second branch gives 0.5 * ((-1)^5 + 2) =
        // 0.5 of changeValue, matching where the first half ends.
        if ((elapsedTime /= duration * 0.5f) < 1) return changeValue * 0.5f * elapsedTime * elapsedTime * elapsedTime * elapsedTime * elapsedTime + startValue;
        return changeValue * 0.5f * ((elapsedTime -= 2) * elapsedTime * elapsedTime * elapsedTime * elapsedTime + 2) + startValue;
    }

    @Override
    public float easeIn(float elapsedTime, float startValue, float changeValue, float duration) {
        return changeValue * (elapsedTime /= duration) * elapsedTime * elapsedTime * elapsedTime * elapsedTime + startValue;
    }
}
