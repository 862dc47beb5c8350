package jp.co.dravalor.lib;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Broadcast intent that LocalNoticeService's receiver turns into a notice. The receiver filters on
 * action LOCAL_NOTICE plus a category equal to the app's package name, so category must be that
 * name or nothing is received.
 */
public class LocalNoticeIntent extends Intent {
    /**
     * コンストラクタ
     * @param tag       通知を一意に識別するID
     * @param title     通知タイトル
     * @param text      通知内容
     * @param icon      アイコンのリソースID（Activity内のR.java）
     * @param activity  実行するActivityのクラスFull名
     * @param category  自アプリのパッケージ名
     * @param soundName サウンド名 nullの場合サウンドをならさない
     */
    public LocalNoticeIntent(int tag, CharSequence title, CharSequence text, int icon, String activity, String category, String soundName) {
        super(LocalNoticeService.LOCAL_NOTICE);
        Log.d("LocalNoticeIntent", "LOCAL_NOTICE ok");
        // These keys are LocalNoticeService's, not LocalNoticeJobService's. The two sets differ
        // and cannot be swapped.
        this.putExtra(LocalNoticeService.TAG_ID, tag);
           this.putExtra(LocalNoticeService.NOTICE_TITLE, title);
        Log.d("LocalNoticeIntent", "NOTICE_TITLE ok");
           this.putExtra(LocalNoticeService.NOTICE_TEXT, text);
        Log.d("LocalNoticeIntent", "NOTICE_TEXT ok");
        this.putExtra(LocalNoticeService.ICON_ID, icon);
        Log.d("LocalNoticeIntent", "ICON_ID ok");
        this.putExtra(LocalNoticeService.ACTIVITY_NAME, activity);
        Log.d("LocalNoticeIntent", "ACTIVITY_NAME ok");
           this.putExtra(LocalNoticeService.SOUND_NAME, soundName);
        Log.d("LocalNoticeIntent", "SOUND_NAME ok");
        this.addCategory(category);
    }

    /**
     * Serviceのセットを行う
     * @param trigger  通知したい時刻
     * @param tag      Alarmセット時のID
     */
    public void send(Context context, long trigger, int tag) {
        // trigger is milliseconds since the epoch.
        IntentAlarm alarm = new IntentAlarm();
        alarm.setBroadcast(context, this,  trigger, tag);
    }

    /**
     * Serviceの繰り返しセットを行う
     * @param trigger  上記時刻
     * @param interval 繰り返し間隔
     * @param tag      Alarmセット時のID
     */
    public void sendRepeat(Context context, long trigger, long interval, int tag) {
        IntentAlarm alarm = new IntentAlarm();
        alarm.setRepeatBroadcast(context, this,  trigger, interval, tag);
    }

    /**
     * Serviceのセットキャンセルを行う
     * @param tag      Alarmセット時のID
     */
    public void remove(Context context, int tag) {
        IntentAlarm alarm = new IntentAlarm();
        alarm.cancelBroadcast(context, this, tag);
    }

    /**
     * Serviceがセットされているかを判定する
     * @param tag      Alarmセット時のID
     */
    public boolean isScheduled(Context context, int tag) {
        // Looked up under tag, the one given to send or sendRepeat.
        IntentAlarm alarm = new IntentAlarm();
        return alarm.isSetBroadcast(context, this, tag);
    }
}
