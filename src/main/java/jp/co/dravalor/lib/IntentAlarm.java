/*
 * Schedules and cancels AlarmManager alarms that start an activity or send a broadcast. Each
 * public method wraps the given intent in a PendingIntent keyed by tag as the request code, then
 * hands it to one of three private helpers that fetch AlarmManager from the context and set it,
 * set it repeating, or cancel it. Alarms use RTC_WAKEUP, so trigger is wall-clock milliseconds
 * since the epoch and can wake the device. The same tag and an equal intent must be passed to
 * cancel or probe an alarm, since PendingIntents are matched on request code plus intent action,
 * data, type, component and categories, but not extras.
 */
package jp.co.dravalor.lib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class IntentAlarm {
    public void setActivity(Context context, Intent intent, long trigger, int tag) {
        // FLAG_CANCEL_CURRENT discards any existing PendingIntent with this tag and an equal
        // intent before creating a new one, so the extras of this intent are the ones delivered.
        PendingIntent sender =
                PendingIntent.getActivity(context, tag, intent,
                                                                      PendingIntent.FLAG_CANCEL_CURRENT);
        setAlarm(context, trigger, sender);
        Log.i("setAlarm", "Set activity at " + trigger + " by " + context.getClass().getSimpleName());
    }

    public void setBroadcast(Context context, Intent intent, long trigger, int tag) {
        PendingIntent sender =
                PendingIntent.getBroadcast(context, tag, intent,
                                                                       PendingIntent.FLAG_CANCEL_CURRENT);
        setAlarm(context, trigger, sender);
        Log.i("setAlarm", "Set broadcast at " + trigger + "msec by " + context.getClass().getSimpleName());
    }

    /**
     * interval is in milliseconds, like trigger, because it is passed straight to
     * AlarmManager.setRepeating.
     */
    public void setRepeatActivity(Context context, Intent intent, long trigger, long interval, int tag) {
        PendingIntent sender =
                PendingIntent.getActivity(context, tag, intent,
                                                                      PendingIntent.FLAG_CANCEL_CURRENT);
        setRepeatAlarm(context, trigger, interval, sender);
        Log.i("setRepeatAlarm", "Set activity at " + trigger + "repeat" + interval +
                " by " + context.getClass().getSimpleName());
    }

    public void setRepeatBroadcast(Context context, Intent intent, long trigger, long interval, int tag) {
        PendingIntent sender =
                PendingIntent.getBroadcast(context, tag, intent,
                                                                       PendingIntent.FLAG_CANCEL_CURRENT);
        setRepeatAlarm(context, trigger, interval, sender);
        Log.i("setRepeatAlarm", "Set broadcast at " + trigger + "repeat" + interval +
                " by " + context.getClass().getSimpleName());
    }

    public void cancelActivity(Context context, Intent intent, int tag) {
        PendingIntent sender =
                PendingIntent.getActivity(context, tag, intent,
                                                                      PendingIntent.FLAG_CANCEL_CURRENT);
        cancelAlarm(context, sender);
        Log.i("cancelAlarm", "Cancel activity by " + context.getClass().getSimpleName());
    }

    /**
     * Unlike cancelActivity, this also cancels the PendingIntent itself after removing the alarm.
     * A later isSetBroadcast with the same tag and intent then finds nothing and returns false.
     */
    public void cancelBroadcast(Context context, Intent intent, int tag) {
        PendingIntent sender =
                PendingIntent.getBroadcast(context, tag, intent,
                                                                       PendingIntent.FLAG_CANCEL_CURRENT);
        cancelAlarm(context, sender);
        sender.cancel();
        Log.i("cancelAlarm", "Cancel broadcast tag " + tag);
    }

    /**
     * アラームがセットされているかを判定する
     */
    public boolean isSetBroadcast(Context context, Intent intent, int tag)
    {
        Log.i("isSetBroadcast", "tag id " + tag);

        // The result says whether a matching PendingIntent exists; AlarmManager itself is not
        // queried.
        int flag = PendingIntent.FLAG_NO_CREATE; // 存在しない場合、新規作成しない
        // The request code is the tag used when the alarm was set, as in setBroadcast.
        PendingIntent sender =
                PendingIntent.getBroadcast(context, tag,
                        intent, flag);
        return sender != null;
    }

    private void setAlarm(Context context, long trigger, PendingIntent sender) {
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // set() lets the system batch deliveries, so the alarm may fire somewhat after trigger.
        am.set(AlarmManager.RTC_WAKEUP, trigger, sender);
    }

    private void setRepeatAlarm(Context context, long trigger, long interval, PendingIntent sender) {
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.setRepeating(AlarmManager.RTC_WAKEUP, trigger, interval, sender);
    }

    private void cancelAlarm(Context context, PendingIntent sender) {
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
    }
}
