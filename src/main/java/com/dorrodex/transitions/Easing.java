package com.dorrodex.transitions;

/**
 * Shared contract for the easing curves: each method maps elapsedTime within duration to a value
 * moving from startValue toward startValue + changeValue.
 */
public interface Easing {

    float easeOut(float elapsedTime, float startValue, float changeValue, float duration);
    float easeInOut(float elapsedTime, float startValue, float changeValue, float duration);
    float easeIn(float elapsedTime, float startValue, float changeValue, float duration);
}
