package com.belvovik.mobileads;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Repeating timer that calls back on the main thread at the end of every period until it is
 * destroyed. Pausing keeps the time left of the running period, and resuming goes on from there.
 */
public final class PausableTimer
{
  public interface TimerCallback
  {
    /** Called on the main thread when a period ends */
    void onFinish();
  }

  public final Countdown timer;

  public PausableTimer(final TimerCallback callback, final long periodMs)
  {
    this(callback, periodMs, periodMs);
  }

  /**
   * @param timeLeftMs time left of the first period
   */
  public PausableTimer(final TimerCallback callback, final long periodMs, final long timeLeftMs)
  {
    timer = new Countdown(callback, periodMs, timeLeftMs);
  }

  public void start()
  {
    timer.resume();
  }

  public void pause()
  {
    timer.pause();
  }

  /** Stops the timer for good */
  public void destroy()
  {
    timer.pause();
    timer.destroyed = true;
  }

  /**
   * The countdown of the running period.
   */
  public static final class Countdown
  {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TimerCallback callback;
    private final long period;
    private long timeLeft;
    private long deadline;
    private boolean running = false;
    boolean destroyed = false;

    private final Runnable tick = new Runnable()
    {
      @Override
      public void run()
      {
        // the next period starts before the callback, which may pause or destroy the timer
        deadline = SystemClock.uptimeMillis() + period;
        handler.postDelayed(this, period);
        callback.onFinish();
      }
    };

    Countdown(final TimerCallback callback, final long period, final long timeLeft)
    {
      this.callback = callback;
      this.period = period;
      this.timeLeft = timeLeft;
    }

    public boolean isRunning()
    {
      return running;
    }

    public void pause()
    {
      if (running)
      {
        handler.removeCallbacks(tick);
        timeLeft = getTimeLeft();
        running = false;
      }
    }

    public void resume()
    {
      if (!running && !destroyed)
      {
        running = true;
        deadline = SystemClock.uptimeMillis() + timeLeft;
        handler.postDelayed(tick, timeLeft);
      }
    }

    /** Milliseconds until the running period ends */
    public long getTimeLeft()
    {
      return running ? Math.max(0, deadline - SystemClock.uptimeMillis()) : timeLeft;
    }
  }
}
