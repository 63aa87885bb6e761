/*
 * Elastic curves: a sine wave with a period of 0.3 times the duration, damped or grown by powers
 * of 2, so the value oscillates around the target on easeOut and around the start on easeIn. Exact
 * start and end times return the endpoints directly.
 */
package com.dorrodex.transitions;

public class ElasticEasing implements Easing {

    private static final float TWO_PI = (float) Math.PI * 2;

    @Override
    public float easeOut(float elapsedTime, float startValue, float changeValue, float duration) {
        // The second test also normalises elapsedTime to 0..1; both are exact float comparisons,
        // so only exactly 0 or exactly duration takes the shortcut.
        if (elapsedTime==0) return startValue;  if ((elapsedTime /= duration)==1) return startValue + changeValue;
        float p = duration * .3f;
        float a =  changeValue;
        // A quarter-period phase shift: at normalised time 0 the sine angle is -π/2, so the
        // formula gives -changeValue + changeValue + startValue = startValue, matching the
        // shortcut.
        float s = p / 4;
        // elapsedTime * duration turns normalised time back into milliseconds for the sine phase,
        // while the 2^(-10t) factor shrinks the swing from 1 to about 0.001 of changeValue.
        return (a * (float)Math.pow(2,-10 * elapsedTime) * (float)Math.sin((elapsedTime *duration - s) * TWO_PI / p) + changeValue + startValue);
    }

    @Override
    public float easeInOut(float elapsedTime, float startValue, float changeValue, float duration) {
        // Time is normalised to 0..2 here, so the end check compares with 2, and the period widens
        // to 0.45 of the duration.
        if (elapsedTime==0) return startValue;  if ((elapsedTime /= duration * 0.5f)==2) return startValue + changeValue;
        float p = duration * (.3f * 1.5f);
        float a =  changeValue;
        float s = p / 4.0f;
        // Both branches subtract 1 before use, so the first half's exponent is negative and grows
        // toward the middle, while the second half decays from it.
        if (elapsedTime < 1) return -.5f * (a * (float)Math.pow(2,10 * (elapsedTime -= 1)) * (float)Math.sin( (elapsedTime * duration -s) * TWO_PI / (p)) ) + startValue;
        return a * (float)Math.pow(2,-10 * (elapsedTime -= 1)) * (float)Math.sin((elapsedTime * duration - s) * TWO_PI / p) * .5f + changeValue + startValue;
    }

    @Override
    public float easeIn(float elapsedTime, float startValue, float changeValue, float duration) {
        if (elapsedTime == 0) return startValue;  if ((elapsedTime /= duration) == 1) return startValue + changeValue;
        float p = duration * .3f;
        float a = changeValue;
        float s = p / 4;
        return -(a * (float)Math.pow(2,10 * (elapsedTime -= 1)) * (float)Math.sin((elapsedTime * duration - s) * TWO_PI / p)) + startValue;
    }
}
