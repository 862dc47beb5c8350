/*
 * Shows a notice in one of three ways, chosen from UnityAndroidActivityClass's static state. If
 * the app is in the foreground with no keyboard open, it starts CallDialogActivity with the title
 * and message. If it is in the foreground with the keyboard open, it shows a long Toast at the top
 * of the screen. Otherwise it posts a system notification that opens the given activity when
 * tapped. show is called from a WorkManager worker thread and from a broadcast receiver, so it
 * cannot assume it runs on the main thread.
 */
package jp.co.dravalor.lib;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

public class Notice {
    public static final String TAG = "Notice";

    public<T> void show(Context context, CharSequence title, CharSequence message, int icon, Class<T> activity, int tag, CharSequence soundName) {
        Log.d(TAG, "check foreground");
        // アプリが起動中だったらダイアログを表示するためのActivity、
        // 起動中でないならNotificationを表示する
        if (UnityAndroidActivityClass.isApplicationForeground()) {
            if (!UnityAndroidActivityClass.isOpenKeyboard()) {
                Log.d(TAG, "Dialog Intent Create");
                Intent intent = new Intent(context, CallDialogActivity.class);
                intent.putExtra(CallDialogActivity.TITLE_KEY, title);
                intent.putExtra(CallDialogActivity.CONTENTS_KEY, message);
                // FLAG_ACTIVITY_NEW_TASK is required because context may be an application context
                // rather than an activity. CLEAR_TOP reuses a CallDialogActivity already in the
                // task by clearing the activities above it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                context.startActivity(intent);
                Log.d(TAG, "CallDialogActivity Started");
            } else {
                Log.d(TAG, "Toast");
                // Toast出す
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast toast = Toast.makeText(context,
                                                     message,
                                                     Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.TOP|Gravity.CENTER, 0, 0);
                        toast.show();
                        Log.d(TAG, "Toast Show");
                    }
                });
            }
        } else {
            // The request code is the tag, so different tags get separate PendingIntents.
            // FLAG_UPDATE_CURRENT lets a repeat of the same tag reuse the existing one.
            PendingIntent pending = PendingIntent
                                        .getActivity(context,
                                                     tag,
                                                     new Intent(context, activity),
                                                     PendingIntent.FLAG_UPDATE_CURRENT);
            // The channel id is read from the string resource whose name is
            // DEFAULT_NOTICE_CHANNEL_ID. If that resource is missing, getIdentifier returns 0 and
            // getString throws Resources.NotFoundException.
            String channelId = context.getString(context
                                                    .getResources()
                                                    .getIdentifier(LocalNoticeManager.DEFAULT_NOTICE_CHANNEL_ID,
                                                                   "string",
                                                                   context.getPackageName()));
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId)
                                                    .setContentTitle(title)
                                                    .setContentText(message)
                                                    .setTicker(message)
                                                    .setSmallIcon(icon)
                                                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), icon))
                                                    .setAutoCancel(true)
                                                    .setContentIntent(pending)
                                                    .setPriority(NotificationCompat.PRIORITY_MAX);
            // Null or empty means silent with no vibration. "default" uses DEFAULT_SOUND. Any
            // other name falls back to the system notification ringtone and does not look up a
            // sound by that name. On API 26 and later, the channel's settings take precedence over
            // sound, vibration and priority.
            if (soundName != null && soundName.toString() != null && !soundName.toString().equals("")) {
                if (soundName.toString().equals("default")) {
                    notificationBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND);
                    Log.d(TAG, "SoundSetting:defaultSound");
                } else {
                    notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                    Log.d(TAG, "SoundSetting:notificationSound");
                }
                // Pattern: wait 0 ms, then vibrate 500 ms once.
                long[] vibrate = {0,500};
                notificationBuilder.setVibrate(vibrate);
            }
            NotificationManager notificationManager
                    = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            Log.d(TAG, "NotificationManager notify");
            // Posted under its tag, so each tag keeps its own notification.
            notificationManager.notify(tag, notificationBuilder.build());
        }
    }
}
