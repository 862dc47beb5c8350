/*
 * Serves as the app's Unity player activity. On creation it ensures the default notification
 * channel exists, using the channel id and name from string resources. It counts lifecycle
 * callbacks in static counters, which Notice reads through isApplicationForeground, along with the
 * static keyboard flag, to choose a dialog, a Toast or a notification. measure copies the reward
 * SDK settings onto CARController and reports the launch.
 */
package jp.co.dravalor.lib;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.MessagingUnityPlayerActivity;

import jp.co.CAReward_Ack.CARController;

public class UnityAndroidActivityClass extends MessagingUnityPlayerActivity {
	public static final String TAG = "UnityActivityClass";
    /**
     * The counters are static, so they span every instance of this activity. Foreground means
     * resumed > paused: after resume, pause, resume the counts are 2 and 1, giving true.
     */
    private static int resumed;
    private static int paused;
    private static int started;
    private static int stopped;
    private static boolean keyboardState;
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		
		Log.d(TAG,"OverrideActivity UnityAndroidActivityClass onCreate called!");
		//Notification Channelの設定
		//greater than or equal to API LEVEL 26
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = getString(getResources().getIdentifier(LocalNoticeManager.DEFAULT_NOTICE_CHANNEL_ID, "string", getPackageName()));
			String channelName = getString(getResources().getIdentifier(LocalNoticeManager.DEFAULT_NOTICE_CHANNEL_NAME, "string", getPackageName()));
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			// The channel is created only when absent, so an existing channel keeps its current
			// settings.
			if(notificationManager != null && notificationManager.getNotificationChannel(channelId) == null) {
					notificationManager.createNotificationChannel(new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT));
					Log.d(TAG,"set nouenkonkatsu NotificationChannel");
			}
			else {
					Log.d(TAG,"exist nouenkonkatsu NotificationChannel");
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

    @Override
    public void onResume() {
        ++resumed;
        super.onResume();
    }

    @Override
    public void onPause() {
        ++paused;
        // paused has already been incremented, so this logs false when every resume has been
        // matched by a pause.
        Log.d(TAG, "application is foreground: " + (resumed > paused));
        super.onPause();
    }

    @Override
    public void onStart() {
        ++started;
        super.onStart();
    }

    @Override
    public void onStop() {
        ++stopped;
        super.onStop();
    }

    public static boolean isApplicationVisible() {
        return started > stopped;
    }

    public static boolean isApplicationForeground() {
        return resumed > paused;
    }

    public void measure(String pid) {
        // set params
        CARController.appkey = CARewardSDKClass.m_appkey;
        CARController.cid = CARewardSDKClass.m_cid;
        CARController.pid = pid;
        CARController.mcwait = CARewardSDKClass.m_mcwait;
        CARController.nor = CARewardSDKClass.m_nor;
        CARController.cpi = CARewardSDKClass.m_cpi;
        
        // Joins the same values with commas for the log only, ending with a trailing comma.
        String params =  CARewardSDKClass.m_appkey + ",";
        params += CARewardSDKClass.m_cid + ",";
        params += pid + ",";
        params += CARewardSDKClass.m_mcwait + ",";
        params += CARewardSDKClass.m_nor + ",";
        params += CARewardSDKClass.m_cpi + ",";
        Log.d(TAG,"UnityAndroidActivityClass measure:" + params);

        // measure
        CARController.notifyAppLaunch(this.getApplicationContext(), getIntent());
    }

    public static boolean isOpenKeyboard() {
    	return keyboardState;
    }
    
    /**
     * Set from outside this class. While true, a foreground notice is shown as a Toast instead of
     * the dialog.
     */
    public static void setKeyboardState(boolean state) {
    	keyboardState = state;
    	Log.d(TAG,"UnityAndroidActivityClass setKeyboardState:" + keyboardState);
    }
}
