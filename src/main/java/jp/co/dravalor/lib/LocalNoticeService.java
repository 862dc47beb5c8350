/*
 * Runs a started service that, while it is alive, listens for broadcasts with action LOCAL_NOTICE
 * and category equal to the app's package name. These are the intents LocalNoticeIntent builds and
 * IntentAlarm sends. Each broadcast's extras are passed to Notice.show. The receiver exists only
 * between onCreate and onDestroy, so launchService must have run before an alarm fires for that
 * alarm to be shown here. closeService stops the service, and isAwakeService checks whether it is
 * running.
 */
package jp.co.dravalor.lib;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.List;

public class LocalNoticeService extends Service {
    public static final String TAG = "LocalNoticeService";

    public static final String LOCAL_NOTICE     = "jp.co.dravalor.lib.LocalNoticeService.LOCAL_NOTICE";

    public static final String NOTICE_TITLE     = "jp.co.dravalor.lib.LocalNoticeService.NOTICE_TITLE";
    public static final String NOTICE_TEXT      = "jp.co.dravalor.lib.LocalNoticeService.NOTICE_TEXT";
    public static final String ICON_ID          = "jp.co.dravalor.lib.LocalNoticeService.ICON_ID";
    public static final String ACTIVITY_NAME    = "jp.co.dravalor.lib.LocalNoticeService.ACTIVITY_NAME";
    public static final String TAG_ID           = "jp.co.dravalor.lib.LocalNoticeService.TGA_ID";
    public static final String PACKAGE_NAME     = "jp.co.dravalor.lib.LocalNoticeService.PACKAGE_NAME";

    public static final String SOUND_NAME       = "jp.co.dravalor.lib.LocalNoticeService.SOUND_NAME";

    /**
     * Created and registered in onCreate and unregistered in onDestroy; it is null in between only
     * before onCreate.
     */
    private BroadcastReceiver receiver;

    /**
     * サービスの起動
     */
    public static void launchService(Context context) {
        Log.d(TAG,"launchService");
        context.startService(new Intent(context, LocalNoticeService.class));
    }

    /**
     * サービスの終了
     */
    public static void closeService(Context context) {
        Log.d(TAG,"closeService");
        context.stopService(new Intent(context, LocalNoticeService.class));
    }

    /**
     * サービスの稼働状況を取得
     */
    public static boolean isAwakeService(Context context) {
        String serviceClassName = LocalNoticeService.class.getCanonicalName();
        ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = manager.getRunningServices(Integer.MAX_VALUE);

        // Both class name and package must match, so a same-named service in another package does
        // not count.
        for (ActivityManager.RunningServiceInfo serviceInfo : serviceList) {
            if ((serviceClassName.equals(serviceInfo.service.getClassName()))
                    && context.getApplicationInfo().packageName
                            .equals(serviceInfo.service.getPackageName())) {
                Log.d(TAG, "isAwake true");
                return true;
            }
        }
        Log.d(TAG, "isAwake false");
        return false;
    }

    // ------------------- Override Methods -------------------

    @Override
    public void onCreate() {
        Log.d(TAG,"onCreate LocalNoticeService");
        super.onCreate();

        final IntentFilter filter = new IntentFilter(LocalNoticeService.LOCAL_NOTICE);
        // An intent matches only if each of its categories is in the filter, so the intent must
        // carry exactly this package's name as its category, or none.
        filter.addCategory(getPackageName());
        Log.d(TAG, getPackageName());

        // 受信した時の動作内容
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "ローカル通知受信しました");
                Bundle extras = intent.getExtras();
                // getExtras is assumed non-null. A missing TAG_ID or ICON_ID reads as 0.
                Log.d(TAG, "TAG_ID:" + extras.getInt(TAG_ID));

                try {
                    Notice notice = new Notice();
                    // The values were stored as CharSequence or String by LocalNoticeIntent. A
                    // String can be read back with getCharSequence because it is a CharSequence.
                    notice.show(context,
                            extras.getCharSequence(NOTICE_TITLE),
                            extras.getCharSequence(NOTICE_TEXT),
                            extras.getInt(ICON_ID),
                            Class.forName(extras.getString(ACTIVITY_NAME)),
                            extras.getInt(TAG_ID),
                            extras.getCharSequence(SOUND_NAME));
                    Log.d(TAG, "成功?");
                } catch (ClassNotFoundException e) {
                    Log.d(TAG, "ClassNotFoundException");
                    e.printStackTrace();
                }
            }
        };
        // RECEIVER_NOT_EXPORTED keeps other apps' broadcasts from reaching this receiver.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG,"onDestroy");
        // Pairs with the registration in onCreate; unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
