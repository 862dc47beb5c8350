/*
 * Keeps campaign settings in public static fields and forwards measurement requests from Unity to
 * the current Unity activity. The other entry point only posts a runnable to the UI thread.
 */
package jp.co.dravalor.lib;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

public class CARewardSDKClass {

	public static int m_nor = 1;
	public static String m_cpi = "1";
	public static String m_cid = "YOUR_CAMPAIGN_ID"; //キャンペーンID
	public static String m_pid = "1"; //媒体ID
	public static String m_appkey = "YOUR_APP_KEY"; //アプリキー
	public static boolean m_mcwait = false;

	//=============================================
	// 計測
	//=============================================
	public void measure(final String pid) {

		// The cast below throws ClassCastException unless the current activity is a
		// UnityAndroidActivityClass, and calling measure fails with NullPointerException if no
		// activity is set.
		Activity activity = UnityPlayer.currentActivity ;
		((UnityAndroidActivityClass) activity).measure(pid);
	}

	//=============================================
	// 解放
	//=============================================
	public void Destroy() {

		Activity activity = UnityPlayer.currentActivity ;

		activity.runOnUiThread(new Runnable() {

				//=============================================
				// 実行部
				//=============================================
				@Override
				public void run() {

				}

		});
	}

}
