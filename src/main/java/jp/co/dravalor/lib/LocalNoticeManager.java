/*
 * Schedules and cancels local notifications through WorkManager. init must run first: it stores
 * the context, the first activity's class name and the package name in static fields, and add and
 * remove both read mContext. add packs the notice into Data using LocalNoticeJobService's keys. It
 * then enqueues one-time or periodic work of that worker as unique work named by the tag's decimal
 * string, so remove can cancel it by the same name.
 */
package jp.co.dravalor.lib;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

public class LocalNoticeManager {
    public static final String TAG = "LocalNoticeManager";
    public static final String DEFAULT_NOTICE_CHANNEL_ID = "default_notification_channel_id";
    public static final String DEFAULT_NOTICE_CHANNEL_NAME = "default_notification_channel_name";
    public static Context mContext;
    public static String mClassName;
    public static String mPackageName;

    /**
     * Throws NameNotFoundException from getActivityName without catching it, leaving mClassName
     * unset.
     */
    public static void init(Context context) throws PackageManager.NameNotFoundException {
        Log.d(TAG, "init");
        mContext = context;
        mClassName = getActivityName(context);
        mPackageName = context.getPackageName();
        Log.d(TAG, "mClassName:" + mClassName);
        Log.d(TAG, "mPackageName:" + mPackageName);
    }

    /**
     * ローカル通知の登録を行う
     * @param tag             通知を一意に識別するID
     * @param title           通知のタイトル
     * @param text            通知のテキスト
     * @param triggerDelay    通知までの秒数
     * @param interval:       0以下の場合一回のみ実行 0より大きい場合その秒数ごとに実行
     * @param sound           サウンド名 nullの場合サウンドをならさない
     */
    public static void add(int tag, String title, String text, int triggerDelay, int interval, String sound) {
        Log.d(TAG, "tag:" + tag);
        Log.d(TAG, "title:" + title);
        Log.d(TAG, "text:" + text);
        Log.d(TAG, "trigger:" + triggerDelay);
        Log.d(TAG, "interval:" + interval);
        Log.d(TAG, "soundName:" + sound);
        PackageManager packageManager = mContext.getPackageManager();

        ApplicationInfo applicationInfo;
        try {
            applicationInfo = packageManager.getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }

        // The application's own icon resource id is used for both the small and the large
        // notification icon.
        int icon = applicationInfo.icon;

        Data data = new Data.Builder()
            .putInt(LocalNoticeJobService.TAG_ID, tag)
            .putString(LocalNoticeJobService.NOTICE_TITLE, title)
            .putString(LocalNoticeJobService.NOTICE_TEXT, text)
            .putInt(LocalNoticeJobService.ICON_ID, icon)
            .putString(LocalNoticeJobService.ACTIVITY_NAME, mClassName)
            .putString(LocalNoticeJobService.SOUND_NAME, sound)
            .build();

        // Example: add(5, ..., 60, 3600, null) enqueues periodic work named "5" whose first run is
        // after 60 seconds and then about every hour. WorkManager raises periods below its
        // 15-minute minimum to 15 minutes, so an interval of 60 still runs every 15 minutes.
        if (interval > 0) {
            PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(
                    LocalNoticeJobService.class,
                    interval,
                    TimeUnit.SECONDS)
                    .setInitialDelay(triggerDelay, TimeUnit.SECONDS)
                    .setInputData(data)
                    .build();

            WorkManager workManager = WorkManager.getInstance(mContext);
            // REPLACE cancels any earlier work with the same tag name, so calling add again with a
            // tag reschedules it rather than adding a second notice.
            workManager.enqueueUniquePeriodicWork(Integer.toString(tag), ExistingPeriodicWorkPolicy.REPLACE, request);
            Log.d(TAG, "enqueueUniquePeriodicWork " + tag);
        } else {
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(LocalNoticeJobService.class)
                    .setInitialDelay(triggerDelay, TimeUnit.SECONDS)
                    .setInputData(data)
                    .build();

            WorkManager workManager = WorkManager.getInstance(mContext);
            workManager.enqueueUniqueWork(Integer.toString(tag), ExistingWorkPolicy.REPLACE, request);
            Log.d(TAG, "enqueueUniqueWork " + tag);
        }
    }

    /**
     * ローカル通知のキャンセルを行う
     * @param tag     通知を一意に識別するID （add関数の引数のIDと一致する）
     */
    public static void remove(int tag) {
        // Cancelling a name that has no work is a no-op.
        WorkManager workManager = WorkManager.getInstance(mContext);
        workManager.cancelUniqueWork(Integer.toString(tag));
        Log.d(TAG, "cancelUniqueWork " + tag);
    }

    public static String getActivityName(Context context) throws PackageManager.NameNotFoundException {
        String packageName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        PackageInfo pi = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        // Takes the first activity PackageManager lists for this package, and assumes the package
        // declares at least one.
        return pi.activities[0].name;
    }
}
