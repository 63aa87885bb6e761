/*
 * Bounce curves built from four parabolic arcs in easeOut; easeIn is easeOut mirrored in time, and
 * easeInOut plays a half-size easeIn and then a half-size easeOut.
 */
package com.dorrodex.transitions;

public class BounceEasing implements Easing {

    @Override
    public float easeOut(float elapsedTime, float startValue, float changeValue, float duration) {
        // Normalised time is split at 1/2.75, 2/2.75 and 2.5/2.75; each later arc dips less below
        // the target (0.75, 0.9375, 0.984375 of changeValue), and the last reaches exactly 1 at t
        // = d since 7.5625 * (0.125/2.75)^2 = 0.015625.
        if ((elapsedTime=elapsedTime / duration) < (1 / 2.75f)) {
            return changeValue * (7.5625f * elapsedTime * elapsedTime) + startValue;
        } else if (elapsedTime < (2 / 2.75f)) {
            return changeValue * (7.5625f * (elapsedTime -= (1.5f / 2.75f)) * elapsedTime + .75f) + startValue;
        } else if (elapsedTime < (2.5 / 2.75)) {
            return changeValue * (7.5625f * (elapsedTime -= (2.25f / 2.75f)) * elapsedTime + .9375f) + startValue;
        } else {
            return changeValue * (7.5625f * (elapsedTime -= (2.625f / 2.75f)) * elapsedTime + .984375f) + startValue;
        }
    }

    @Override
    public float easeInOut(float elapsedTime, float startValue, float changeValue, float duration) {
        // Each half runs its curve at double speed and scales it by 0.5; the second half adds
        // changeValue * 0.5 so it starts where the first ended.
        if (elapsedTime < duration * 0.5)
            return easeIn(elapsedTime * 2, 0, changeValue, duration) * .5f + startValue;
        else return easeOut(elapsedTime * 2 - duration, 0, changeValue, duration) * .5f + changeValue * .5f + startValue;
    }

    @Override
    public float easeIn(float elapsedTime, float startValue, float changeValue, float duration) {
        // Mirror of easeOut: at elapsedTime 0 it evaluates easeOut at the full duration, giving
        // changeValue - changeValue + startValue = startValue.
        return changeValue - easeOut(duration - elapsedTime, 0, changeValue, duration) + startValue;
    }
}
