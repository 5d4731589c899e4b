/*
 * Passes the id of each broadcast carrying PersonalAlarm's action to PersonalAlarm.fire; other
 * intents are ignored, and a missing id arrives as -1.
 */
package com.ixtevik.taghvimeshift.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives personal reminder alarms and shows their notification. */
public final class PersonalReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context a, Intent data) {
    if (data == null || !PersonalAlarm.ACTION.equals(data.getAction())) return;
    PersonalAlarm.fire(a, data.getIntExtra("id", -1));
  }
}
