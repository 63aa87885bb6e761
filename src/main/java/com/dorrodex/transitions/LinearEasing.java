/*
 * Straight-line interpolation; easeOut and easeInOut delegate to easeIn, so all three modes give
 * the same value.
 */
package com.dorrodex.transitions;

public class LinearEasing implements Easing {

    @Override
    public float easeOut(float elapsedTime, float startValue, float changeValue, float duration) {
        return easeIn(elapsedTime, startValue, changeValue, duration);
    }

    @Override
    public float easeInOut(float elapsedTime, float startValue, float changeValue, float duration) {
        return easeIn(elapsedTime, startValue, changeValue, duration);
    }

    @Override
    public float easeIn(float elapsedTime, float startValue, float changeValue, float duration) {
        // For elapsedTime 250, duration 1000, startValue 10 and changeValue 40, this returns 40 *
        // 250 / 1000 + 10 = 20.
        return changeValue * elapsedTime / duration + startValue;
    }
}
