/*
 * Checks the player activity's side effects. Creating it makes the default notification channel
 * and sets UnityPlayer.currentActivity. Its static visible and foreground flags follow start/stop
 * and resume/pause. CARewardSDKClass.measure reports its settings to CARController, and an
 * install-referrer broadcast reaches InstallReceiver; these last two are read from the log under
 * each class's TAG.
 */
package jp.co.dravalor.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.google.ads.conversiontracking.InstallReceiver;
import com.unity3d.player.UnityPlayer;

import jp.co.CAReward_Ack.CARController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityAndroidActivityClassTest {

    @Test
    public void launchCreatesTheDefaultNotificationChannel() {
        UnityAndroidActivityClass activity =
                Robolectric.buildActivity(UnityAndroidActivityClass.class).create().get();

        NotificationChannel channel = activity.getSystemService(NotificationManager.class)
                .getNotificationChannel("default_notification_channel");
        assertEquals("Notices", channel.getName().toString());
        assertEquals(activity, UnityPlayer.currentActivity);
    }

    @Test
    public void foregroundAndVisibleFollowTheLifecycle() {
        ActivityController<UnityAndroidActivityClass> player =
                Robolectric.buildActivity(UnityAndroidActivityClass.class).create();
        assertFalse(UnityAndroidActivityClass.isApplicationVisible());
        player.start();
        assertTrue(UnityAndroidActivityClass.isApplicationVisible());
        assertFalse(UnityAndroidActivityClass.isApplicationForeground());
        player.resume();
        assertTrue(UnityAndroidActivityClass.isApplicationForeground());
        // Pause clears only the foreground flag; visible lasts until stop.
        player.pause();
        assertFalse(UnityAndroidActivityClass.isApplicationForeground());
        assertTrue(UnityAndroidActivityClass.isApplicationVisible());
        player.stop();
        assertFalse(UnityAndroidActivityClass.isApplicationVisible());
    }

    @Test
    public void measureHandsTheSettingsAndPidToCARController() {
        Robolectric.buildActivity(UnityAndroidActivityClass.class).create();
        // The settings are static fields, set after the activity exists. The argument of measure
        // becomes pid in the logged call.
        CARewardSDKClass.m_appkey = "app-key";
        CARewardSDKClass.m_cid = "campaign";

        new CARewardSDKClass().measure("media-7");

        assertEquals("notifyAppLaunch appkey=app-key cid=campaign pid=media-7 mcwait=false nor=1 cpi=1",
                ShadowLog.getLogsForTag(CARController.TAG).get(0).msg);
    }

    @Test
    public void installReferrerReachesTheConversionTracker() {
        // The broadcast is addressed to the app's own package. Idling the main looper delivers it
        // before the log is read.
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("referrer", "utm_source=test");
        RuntimeEnvironment.getApplication().sendBroadcast(referrer);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("referrer=utm_source=test",
                ShadowLog.getLogsForTag(InstallReceiver.TAG).get(0).msg);
    }
}
