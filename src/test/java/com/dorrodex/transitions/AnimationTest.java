package com.dorrodex.transitions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Matrix;
import android.os.Looper;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;

import com.dorrodex.utils.AnimationFactory;

import com.dorrodex.bluecarkey.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** J26: Tween and Ticker with the easings, and AnimationFactory. */
@RunWith(RobolectricTestRunner.class)
public class AnimationTest {
    private static final int[] CURVES = {Tween.BACK, Tween.BOUNCE, Tween.CIRC, Tween.ELASTIC, Tween.EXPO,
            Tween.LINEAR, Tween.QUINT, Tween.QUART};
    private static final int[] DIRECTIONS = {Tween.EASE_IN, Tween.EASE_OUT, Tween.EASE_IN_OUT};

    @Test
    public void animatePlaysTheFramesOnTheCallersThread() throws Exception {
        final List<Float> values = new ArrayList<>();
        final List<String> numbers = new ArrayList<>();
        Tween tween = new Tween(0, 100, 100);
        tween.animate(Tween.EASE_OUT | Tween.QUART, 50, (value, frame, count) -> {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            values.add(value);
            numbers.add(frame + "/" + count);
        });
        AppRunner.waitFor("the frames", () -> values.size() == 5);
        assertEquals(List.of("1/5", "2/5", "3/5", "4/5", "5/5"), numbers);
        for (int i = 1; i < values.size(); i++) {
            assertTrue(values.toString(), values.get(i) > values.get(i - 1));
        }
        assertEquals(100f, values.get(4), 0f);
        // Ease-out: the first fifth of the time already covers more than a fifth of the way.
        assertTrue(values.get(0) > 20f);
    }

    @Test
    public void everyEasingRunsFromStartToEnd() {
        for (int curve : CURVES) {
            for (int direction : DIRECTIONS) {
                Tween tween = new Tween(10, 110, 1000);
                float[] frames = tween.computeFrames(curve | direction, 20);
                assertEquals(20, frames.length);
                assertEquals(110f, frames[19], 0f);
                Easing easing = tween.interpolator;
                String name = easing.getClass().getSimpleName() + "/" + direction;
                float at0 = direction == Tween.EASE_IN ? easing.easeIn(0, 10, 100, 1000)
                        : direction == Tween.EASE_OUT ? easing.easeOut(0, 10, 100, 1000) : easing.easeInOut(0, 10, 100, 1000);
                float atEnd = direction == Tween.EASE_IN ? easing.easeIn(1000, 10, 100, 1000)
                        : direction == Tween.EASE_OUT ? easing.easeOut(1000, 10, 100, 1000) : easing.easeInOut(1000, 10, 100, 1000);
                assertEquals(name, 10f, at0, 0.2f);
                assertEquals(name, 110f, atEnd, 0.2f);
            }
        }
        // The curves' characters: back dips below the start, elastic passes the end, bounce stays inside.
        assertTrue(new BackEasing().easeIn(500, 0, 100, 1000) < 0);
        float max = 0;
        for (int t = 0; t <= 1000; t += 10) {
            max = Math.max(max, new ElasticEasing().easeOut(t, 0, 100, 1000));
            float bounce = new BounceEasing().easeOut(t, 0, 100, 1000);
            assertTrue(bounce >= 0 && bounce <= 100.0001f);
        }
        assertTrue(max > 100);
        assertEquals(25f, new LinearEasing().easeInOut(250, 0, 100, 1000), 0.001f);
    }

    @Test
    public void modesWithoutACurveOrDirectionAndTheClock() {
        Tween tween = new Tween(0, 100, 1000);
        assertNull(tween.computeFrames(Tween.EASE_IN, 30));
        assertArrayEquals(new float[] {100, 100, 100}, tween.computeFrames(Tween.LINEAR, 3), 0f);

        // getValue follows the wall clock (as if started 250 ms and then 1050 ms ago); past the
        // duration it finishes at the end value.
        assertTrue(tween.isFinished());
        tween.start(Tween.EASE_IN | Tween.LINEAR);
        assertFalse(tween.isFinished());
        tween.startTime = System.currentTimeMillis() - 250;
        assertEquals(25f, tween.getValue(), 1f);
        tween.startTime -= 800;
        assertEquals(100f, tween.getValue(), 0f);
        assertTrue(tween.isFinished());
        tween.start(Tween.EASE_OUT);
        assertEquals(0f, tween.getValue(), 0f);
    }

    @Test
    public void aStoppedTickerDeliversNoMoreTicks() throws Exception {
        final List<Integer> ticks = new ArrayList<>();
        final Ticker[] ticker = new Ticker[1];
        ticker[0] = new Ticker(5, tick -> {
            ticks.add(tick);
            if (tick == 3) {
                ticker[0].stop();
            }
        });
        ticker[0].start();
        AppRunner.waitFor("the frames", () -> ticks.size() >= 3);
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(1, 2, 3), ticks);
        assertTrue(ticker[0].isStopped());

        final List<Integer> counted = new ArrayList<>();
        Ticker bounded = new Ticker(2, 3, counted::add);
        bounded.start();
        AppRunner.waitFor("the frames", () -> counted.size() == 3);
        assertTrue(bounded.isReachedEnd());
    }

    @Test
    public void animationFactoryBuildsFadesAndSlides() {
        Transformation t = new Transformation();
        AnimationSet fade = AnimationFactory.fadeOut(200);
        assertTrue(fade.getAnimations().get(0) instanceof AlphaAnimation);
        fade.initialize(100, 50, 300, 300);
        fade.setStartTime(0);
        fade.getTransformation(100, t);
        assertEquals(0.5f, t.getAlpha(), 0.01f);

        // Slides move by the view's own height and stay where they end.
        assertEquals(-50f, translateYAt(AnimationFactory.slideInFromTop(300), 0), 0.01f);
        assertEquals(0f, translateYAt(AnimationFactory.slideInFromTop(300), 300), 0.01f);
        Animation out = AnimationFactory.slideOutToTop(300);
        assertEquals(-50f, translateYAt(out, 300), 0.01f);
        assertTrue(out.getFillAfter());
    }

    private static float translateYAt(Animation animation, long time) {
        animation.initialize(100, 50, 300, 300);
        animation.setStartTime(0);
        Transformation t = new Transformation();
        animation.getTransformation(time, t);
        float[] values = new float[9];
        t.getMatrix().getValues(values);
        return values[Matrix.MTRANS_Y];
    }
}
