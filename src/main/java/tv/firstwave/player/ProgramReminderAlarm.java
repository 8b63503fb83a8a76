/*
 * Handles reminder broadcasts: the reminder action fires the reminder named by the "id" extra, and
 * any other action re-arms every pending reminder.
 */
package tv.firstwave.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class ProgramReminderAlarm extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ProgramReminders reminders = new ProgramReminders(context);
        if (ProgramReminders.FIRE.equals(intent.getAction())) {
            reminders.fire(intent.getStringExtra("id"));
        } else {
            reminders.reconcile();
        }
    }
}
