/*
 * Emits numbered ticks at a fixed interval: a worker thread sleeps between ticks and posts each
 * one as a message to a Handler, which calls the listener on the thread that built the Ticker. A
 * non-negative count stops after that many ticks, while the two-argument constructor runs until
 * stop() is called. stop() sets a synchronized flag that the worker reads after each sleep and the
 * handler reads before delivering a queued tick. Construct the Ticker, then call start() once to
 * launch the worker.
 */
package com.dorrodex.transitions;

import android.os.Handler;
import android.os.Message;

public class Ticker {

    /**
     * Created in setup() by the no-argument Handler constructor, so it is bound to the
     * constructing thread's Looper, and that thread must have one.
     */
    protected Handler handler;
    /**
     * Counts ticks actually delivered to the listener; ticks dropped after stop() are not counted.
     */
    protected int tickCount;
    protected Thread thread;
    protected Runnable runnable;
    protected int interval;
    /**
     * Number of ticks to emit, or -1 for no limit; 0 selects the bounded loop, which then sends
     * nothing.
     */
    protected int count;
    protected TickListener listener;
    protected boolean stopped;

    public static interface TickListener {
        public void onTick(int tickCount);
    }
    protected static final int MSG_TICK = 0x1111;

    public Ticker(int interval, int count, TickListener listener) {
        this.interval = interval;
        this.count = count;
        this.listener = listener;

        tickCount = 0;

        // setup() picks the bounded or unbounded worker from count, so count must be assigned
        // before this call.
        setup();
    }

    /**
     * 不停止
     */
    public Ticker(int interval, TickListener listener) {
        this.interval = interval;
        this.listener = listener;
        this.count = -1;

        tickCount = 0;

        setup();
    }

    /**
     * Only sets the flag and does not interrupt the worker, so the worker exits after its current
     * sleep, up to one interval later.
     */
    public synchronized void stop() {
        stopped = true;
    }

    protected void setup() {
        if (count >= 0) {
            runnable = new Runnable() {

                @Override
                public void run() {

                    // i starts at 1, so listeners receive 1-based tick numbers; with count 3 and
                    // interval 100 the ticks arrive at about 100, 200 and 300 ms.
                    for(int i=1; i<=count; i++) {
                        try {
                            Thread.sleep(interval);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // The check comes after the sleep, so a stop during the wait prevents the
                        // next tick from being posted.
                        if (isStopped())
                            break;

                        Message msg = handler.obtainMessage();
                        msg.arg1 = i;
                        msg.what = MSG_TICK;

                        handler.sendMessage(msg);
                    }
                }
            };
        } else {
            runnable = new Runnable() {

                @Override
                public void run() {

                    // With no upper bound, this loop ends only when stop() has been seen.
                    for(int i=1; ; i++) {
                        try {
                            Thread.sleep(interval);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (isStopped())
                            break;

                        Message msg = handler.obtainMessage();
                        msg.arg1 = i;
                        msg.what = MSG_TICK;

                        handler.sendMessage(msg);
                    }
                }
            };
        }

        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch(msg.what) {
                    case MSG_TICK: {
                        // Ticks posted before stop() may still be queued; this check drops them
                        // instead of calling the listener.
                        if (stopped)
                            ;
                        else {
                            listener.onTick(msg.arg1);
                            tickCount ++;
                            // With count 5, reachedEnd becomes true after the 5th tick. With count
                            // -1 (unbounded) it stays false.
                            if (count>=0 && tickCount>=count)
                                reachedEnd = true;
                            else
                                reachedEnd = false;
                        }

                        break;
                    }
                }
            }
        };

    }

    /**
     * Synchronized like stop(), so the worker thread sees a flag written from another thread.
     */
    public synchronized boolean isStopped() {
        return stopped;
    }

    /**
     * Only the first call starts the worker; later calls, even after stop(), do nothing because
     * thread stays set.
     */
    public void start() {
        if (thread==null) {
            thread = new Thread(runnable);
            thread.start();
        }
    }

    /**
     * Written by the handler after each delivered tick, and readable or resettable by callers
     * through the accessors below.
     */
    protected boolean reachedEnd;

    public boolean isReachedEnd() {
        return reachedEnd;
    }

    public void setReachedEnd(boolean reachedEnd) {
        this.reachedEnd = reachedEnd;
    }
}
