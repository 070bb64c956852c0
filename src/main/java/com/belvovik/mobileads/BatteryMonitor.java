/*
 * A single static receiver for ACTION_BATTERY_CHANGED feeds update, which maps the broadcast's
 * status extra to one of five strings. Those strings go in the volatile state that getState reads
 * from any thread. register attaches the receiver to the application context once and reads the
 * sticky intent it returns right away.
 */
package com.belvovik.mobileads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Keeps the battery state up to date from the system's battery broadcasts.
 */
final class BatteryMonitor
{
  /**
   * Only read and written inside the synchronized register, so concurrent first calls register the
   * receiver once.
   */
  private static boolean registered = false;
  /**
   * Stays "unknown" until register has run and a status has been read.
   */
  private static volatile String state = "unknown";

  private static final BroadcastReceiver RECEIVER = new BroadcastReceiver()
  {
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
      update(intent);
    }
  };

  private BatteryMonitor() { }

  /**
   * Starts listening once; the sticky battery broadcast gives the current state at once.
   */
  static synchronized void register(final Context context)
  {
    if (!registered)
    {
      // registerReceiver returns the current sticky broadcast, or null when there is none; update
      // ignores null and leaves state unchanged.
      update(context.getApplicationContext().registerReceiver(RECEIVER, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)));
      registered = true;
    }
  }

  /**
   * @return charging, full, discharging, not_charging or unknown
   */
  static String getState()
  {
    return state;
  }

  private static void update(final Intent intent)
  {
    if (intent != null)
    {
      // A broadcast without the status extra falls back to UNKNOWN and lands in the default
      // branch.
      switch (intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN))
      {
        case BatteryManager.BATTERY_STATUS_CHARGING:
          state = "charging";
          break;
        case BatteryManager.BATTERY_STATUS_FULL:
          state = "full";
          break;
        case BatteryManager.BATTERY_STATUS_DISCHARGING:
          state = "discharging";
          break;
        case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
          state = "not_charging";
          break;
        default:
          state = "unknown";
      }
    }
  }
}
