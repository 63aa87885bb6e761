package com.dorrodex.transitions;

/**
 * Interpolates from startValue to endValue. Callers either poll getValue() against the wall clock,
 * or use animate() to precompute frames and play them through a Ticker.
 */
public class Tween {
    
    public static interface FrameListener {
        public void onFrame(float frameValue, int frameNumer, int framesCount);
    }

    /**
     * The EASE_IN mode causes an animation to start slow and then speed up.
     */
    public static final int EASE_IN = 1;
    /**
     * The EASE_OUT mode causes an animation to start fast and then slow down.
     */
    public static final int EASE_OUT = 2;
    /**
     * The EASE_IN_OUT mode causes an animation to start slow and speed up in the middle, and then slow back down at the end.
     */
    public static final int EASE_IN_OUT = 4;
    /**
     * Back easing intially goes backward and then rapidly accelerates forward like a slingshot.
     */
    public static final int BACK = 16;
    /**
     * Bounce easing results in a bounce effect, rapidly moving in bursts with rests in between.
     */
    public static final int BOUNCE = 32;
    /**
     * CircularEasing easing moves in the accelerate out of a circular motion path.
     */
    public static final int CIRC = 64;
    /**
     * ElasticEasing easing results in a motion that bounces around a bit and goes quickly.
     */
    public static final int ELASTIC = 128;
    /**
     * ExponentialEasing easing results in a very slow accelerating motion.
     */
    public static final int EXPO = 256;
    /**
     * LinearEasing easing results in a motion that moves at a constant speed.
     */
    public static final int LINEAR = 512;
    /**
     * QuinticEasing easing follows a fifth-power curve.
     */
    public static final int QUINT = 1024;
    /**
     * QuarticEasing easing follows a fourth-power curve.
     */
    public static final int QUART = 2048;

    /**
     * the initial value
     */
    protected float startValue;

    /**
     * the final value
     */
    protected float endValue;

    /**
     * total time which the value changes from start to end
     */
    protected long duration;

    /**
     * it is the moment that the tweening was started
     */
    protected long startTime;

    /**
     * indicates the type of easing which it should use
     */
    protected int mode;

    /**
     * the easing used to interpolate the value
     */
    protected Easing interpolator;

    /**
     * Non-null only while an animate() playback exists. stopTicker() clears it.
     */
    protected Ticker ticker;

    /**
     * Starts true, and only start() sets it to false.
     */
    protected boolean finished = true;

    /**
     * Constructs a new empty Tween.
     */
    public Tween() {}

    /**
     * Constructs a new Tween.
     * @param startValue the starting value
     * @param endValue the ending value
     * @param duration an amount of time, measured in milliseconds, that the tween should interpolate between the initial and final values
     */
    public Tween(float startValue, float endValue, long duration) {
        setValues(startValue, endValue, duration);
    }

    /**
     * Creates the interpolator for the current {@link #mode}.
     * @param mode not read; the mode field decides the easing
     * @return interpolator to use
     */
    protected Easing createInterpolator(int mode) {

        // mode combines a direction bit (1, 2, 4) with a curve bit (16..2048). If several curve
        // bits are set, the first match in this order wins. With no curve bit this returns null:
        // getValue() then yields startValue and computeFrames() yields null.
        if ((this.mode & BACK) != 0) {
            return new BackEasing();
        } else if ((this.mode & BOUNCE) != 0) {
            return new BounceEasing();
        } else if ((this.mode & CIRC) != 0) {
            return new CircularEasing();
        } else if ((this.mode & ELASTIC) != 0) {
            return new ElasticEasing();
        } else if ((this.mode & EXPO) != 0) {
            return new ExponentialEasing();
        } else if ((this.mode & LINEAR) != 0) {
            return new LinearEasing();
        } else if ((this.mode & QUINT) != 0) {
            return new QuinticEasing();
        } else if ((this.mode & QUART) != 0) {
            return new QuarticEasing();
        } else {
            return null;
        }
    }

    /**
     * Sets the initial and final values for the tween to animate between and resets the start time.
     * @param startValue the starting value
     * @param endValue the ending value
     * @param duration an amount of time, measured in milliseconds, that the tween should interpolate between the initial and final values
     */
    public void setValues(float startValue, float endValue, long duration) {
        // Resets startTime but leaves mode, interpolator and finished unchanged.
        this.startValue = startValue;
        this.endValue = endValue;
        this.duration = duration;
        this.startTime = System.currentTimeMillis();
    }

    /**
     * Immediately stops the animation at the final value.
     * @return float end value after finishing
     */
    public float finish() {
        // Only sets the flag. A running ticker keeps playing.
        finished = true;
        return endValue;
    }

    /**
     * Gets the current value of the animation.
     * @return calculated value - between start time and end time
     */
    public float getValue() {

        if (interpolator != null) {

            // The long difference is converted to float.
            float dt = System.currentTimeMillis() - startTime;//elapsed time
            // At or past the duration, this returns endValue and marks the tween finished. If the
            // clock is before startTime, it returns startValue.
            if (dt >= duration) {
                return finish();
            } else if (dt < 0.0f)
                return startValue;

            float s = startValue;
            float c = endValue - startValue; // change
            float t = dt; // time
            float d = duration;

            // The direction bits are checked in this order. A mode with no direction bit falls
            // through to startValue.
            if ((mode & EASE_IN) != 0) {
                return interpolator.easeIn(t, s, c, d);
            } else if ((mode & EASE_OUT) != 0) {
                return interpolator.easeOut(t, s, c, d);
            } else if ((mode & EASE_IN_OUT) != 0) {
                return interpolator.easeInOut( t, s, c, d);
            }
        }

        return startValue;
    }

    /**
     * Return true if the animation stopped
     * @return true if animation stopped
     */
    public boolean isFinished() {
        return finished;
    }

    /**
     * Starts animating according to the settings on this tween.
     * @param mode the mode to apply to the tween. Accepts styles such as Tween.EASE_IN that determine the styles of animation.
     */
    public void start(int mode) {
        // The field must be set first because createInterpolator reads this.mode.
        this.mode = mode;
        this.interpolator = createInterpolator(mode);

        // The clock restarts here, so any earlier setValues() time is replaced.
        startTime = System.currentTimeMillis();//starting point for the current tween
        finished = false;
    }

    /**
     * Computes and returns a list of values for the animation.
     * @param mode the mode to apply to the tween. Accepts styles such as Tween.EASE_IN that determine the styles of animation.
     * @param framesPerSecond the rate the animation will be played at.
     * @return float[] a list of all the values of the animation
     */
    public float[] computeFrames(int mode, int framesPerSecond) {
        this.mode = mode;
        this.interpolator = createInterpolator(mode);

        if (this.interpolator == null)
            return null;

        // Frame count is round(duration/1000 * fps), with a minimum of 1. For example, 300 ms at
        // 60 fps gives 18 frames.
        float seconds = duration / 1000f;
        float fps = framesPerSecond;
        int frames = Math.round(seconds * fps);
        if (frames < 1)
            frames = 1;

        float[] values = new float[frames];

        float frameTime = 1000f / fps; // time between frames
        float c = endValue - startValue;// change
        // Rounding can make d differ from duration. For example, 310 ms at 60 fps gives 19 frames,
        // so d is about 316.7 ms.
        float d = frameTime * frames; // total duration

        // Slot i-1 holds the value at time frameTime*i, so the first frame is already one step
        // past the start.
        for(int i=1; i<frames; i++) {
            if ((this.mode & EASE_IN) != 0) {
                values[i-1] = this.interpolator.easeIn(frameTime*i, startValue, c, d);
            } else if ((this.mode & EASE_OUT) != 0) {
                values[i-1] = this.interpolator.easeOut(frameTime*i, startValue, c, d);
            } else if ((this.mode & EASE_IN_OUT) != 0) {
                values[i-1] = this.interpolator.easeInOut(frameTime*i, startValue, c, d);
            } else {
                // With no direction bit, every frame holds endValue.
                values[i-1] = endValue;
            }
        }

        // The last slot is forced to endValue, so playback always ends exactly there.
        values[frames-1] = endValue;

        return values;
    }
    
    /**
     * The stopped ticker's thread exits after its current sleep, and any ticks it already queued
     * are dropped.
     */
    public void stopTicker() {
        if (ticker!=null) {
            ticker.stop();
            ticker = null;
        }
    }

    public void animate(int mode, int framesPerSecond, final FrameListener listener) {
        final float[] frames = computeFrames(mode, framesPerSecond);

        // If there is no curve bit, this returns without touching a ticker that is already
        // playing.
        if (frames==null)
            return;

        // Integer division, so 60 fps gives 16 ms and playback runs slightly fast. Above 1000 fps
        // the result 0 is clamped to 1. A framesPerSecond of 0 throws ArithmeticException here.
        int interval = 1000/framesPerSecond;
        if (interval<=0)
            interval = 1;

        // Stops any previous playback, so only one ticker drives the listener.
        stopTicker();

        // The tick count equals frames.length, so ticks 1..length map to frames[tickCount - 1].
        ticker = new Ticker(interval, frames.length, new Ticker.TickListener() {

            @Override
            public void onTick(int tickCount) {
                if (listener!=null) {
                    listener.onFrame(frames[tickCount - 1], tickCount, frames.length);
                }
            }
        });
        // The Ticker is built on the calling thread, so onFrame is delivered on that thread's
        // Looper.
        ticker.start();
    }
}
