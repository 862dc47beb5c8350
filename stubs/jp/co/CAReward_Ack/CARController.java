// Stand-in for the reward ad measurement SDK: it holds the settings that the library assigns and
// logs them on notifyAppLaunch; it sends nothing over the network.
package jp.co.CAReward_Ack;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CARController {
    public static final String TAG = "CARController";
    public static String appkey;
    public static String cid;
    public static String pid;
    public static boolean mcwait;
    public static int nor;
    public static String cpi;

    public static void notifyAppLaunch(Context context, Intent intent) {
        Log.i(TAG, "notifyAppLaunch appkey=" + appkey + " cid=" + cid + " pid=" + pid
                + " mcwait=" + mcwait + " nor=" + nor + " cpi=" + cpi);
    }
}
