/*
 * Runs as a WorkManager worker that turns its input Data into a notice on screen. It reads the
 * title, text, icon id, activity class name, tag and sound name under the key constants declared
 * here, loads the activity class by name, and passes everything to Notice.show. Whoever builds the
 * Data must use these same keys, as LocalNoticeManager.add does.
 */
package jp.co.dravalor.lib;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class LocalNoticeJobService extends Worker {
    public static final String TAG = "LocalNoticeJobService";

    public static final String LOCAL_NOTICE = "jp.co.dravalor.lib.LocalNoticeJobService.LOCAL_NOTICE";

    public static final String NOTICE_TITLE = "jp.co.dravalor.lib.LocalNoticeJobService.NOTICE_TITLE";
    public static final String NOTICE_TEXT  = "jp.co.dravalor.lib.LocalNoticeJobService.NOTICE_TEXT";
    public static final String ICON_ID      = "jp.co.dravalor.lib.LocalNoticeJobService.ICON_ID";
    public static final String ACTIVITY_NAME= "jp.co.dravalor.lib.LocalNoticeJobService.ACTIVITY_NAME";
    public static final String TAG_ID       = "jp.co.dravalor.lib.LocalNoticeJobService.TAG_ID";
    public static final String PACKAGE_NAME = "jp.co.dravalor.lib.LocalNoticeJobService.PACKAGE_NAME";

    public static final String SOUND_NAME   = "jp.co.dravalor.lib.LocalNoticeJobService.SOUND_NAME";

    public LocalNoticeJobService (@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * ローカル通知を受信した場合の動作
     */
    @Override
    public Result doWork() {
        Log.d(TAG, "doWork");
        Log.d(TAG, "ローカル通知受信しました");
        Data data = getInputData();

        // Missing ints such as TAG_ID and ICON_ID read as 0 through the default argument.
        Log.d(TAG, "TAG_ID:" + data.getInt(TAG_ID, 0));

        // Only ClassNotFoundException from Class.forName is caught. The notice is then not shown,
        // and the failure appears only in the log.
        try {
            Notice notice = new Notice();
            notice.show(getApplicationContext(),
                    data.getString(NOTICE_TITLE),
                    data.getString(NOTICE_TEXT),
                    data.getInt(ICON_ID, 0),
                    Class.forName(data.getString(ACTIVITY_NAME)),
                    data.getInt(TAG_ID, 0),
                    data.getString(SOUND_NAME));
            Log.d(TAG, "SUCCESS");
        } catch (ClassNotFoundException e) {
            Log.d(TAG, "ClassNotFoundException");
            e.printStackTrace();
        }

        // Success is reported even when the class lookup failed, so WorkManager never retries.
        // Periodic work keeps its schedule.
        return Result.success();
    }
}
