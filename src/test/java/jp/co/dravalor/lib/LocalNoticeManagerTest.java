/*
 * Checks LocalNoticeManager, which schedules each notice as unique WorkManager work named by its
 * decimal tag. It runs against a test WorkManager whose SynchronousExecutor runs enqueued work on
 * the calling thread. Time is advanced through the WorkManager test driver rather than by waiting.
 * In the background a due notice posts a notification with the tag as its id. With the player
 * activity resumed it opens CallDialogActivity instead, or shows a toast while the keyboard flag
 * is set.
 */
package jp.co.dravalor.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LocalNoticeManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        // The test WorkManager must exist before LocalNoticeManager.init. The static keyboard
        // state is reset because one test sets it to true.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        LocalNoticeManager.init(app);
        notifications = app.getSystemService(NotificationManager.class);
        UnityAndroidActivityClass.setKeyboardState(false);
    }

    private static WorkInfo work(int tag) throws Exception {
        // Tag 7 looks up unique work "7". get() blocks on the future, and get(0) throws if nothing
        // was enqueued under that name.
        return WorkManager.getInstance(LocalNoticeManager.mContext)
                .getWorkInfosForUniqueWork(Integer.toString(tag)).get().get(0);
    }

    private static void delayPasses(int tag) throws Exception {
        UUID id = work(tag).getId();
        // Marking the initial delay as met runs the worker at once on the synchronous executor;
        // idling the main looper then runs anything it posted.
        WorkManagerTestInitHelper.getTestDriver(LocalNoticeManager.mContext).setInitialDelayMet(id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void oneTimeNoticeInTheBackgroundPostsANotification() throws Exception {
        LocalNoticeManager.add(7, "Harvest", "Your crops are ready", 60, 0, "default");
        // Nothing is posted before the 60-second delay is met.
        assertEquals(0, shadowOf(notifications).size());

        delayPasses(7);

        Notification notification = shadowOf(notifications).getNotification(7);
        assertEquals("Harvest", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your crops are ready",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The channel argument "default" becomes this channel id.
        assertEquals("default_notification_channel", notification.getChannelId());
        assertEquals(app.getApplicationInfo().icon, notification.getSmallIcon().getResId());
        assertEquals(UnityAndroidActivityClass.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(WorkInfo.State.SUCCEEDED, work(7).getState());
    }

    @Test
    public void repeatingNoticeShowsAgainUntilRemoved() throws Exception {
        // A zero delay makes the first notification show at once, during add.
        LocalNoticeManager.add(8, "Daily", "Come back", 0, 900, null);
        assertEquals("Daily", shadowOf(notifications).getNotification(8)
                .extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Cleared so that the count below shows only the run of the next period.
        notifications.cancelAll();

        UUID id = work(8).getId();
        WorkManagerTestInitHelper.getTestDriver(app).setPeriodDelayMet(id);
        assertEquals(1, shadowOf(notifications).size());

        LocalNoticeManager.remove(8);
        assertEquals(WorkInfo.State.CANCELLED, work(8).getState());
    }

    @Test
    public void twoTagsKeepTwoNotifications() throws Exception {
        LocalNoticeManager.add(1, "First", "one", 0, 0, null);
        LocalNoticeManager.add(2, "Second", "two", 0, 0, null);

        assertEquals(2, shadowOf(notifications).size());
    }

    @Test
    public void inTheForegroundADialogOrAToastShows() throws Exception {
        ActivityController<UnityAndroidActivityClass> player =
                Robolectric.buildActivity(UnityAndroidActivityClass.class).setup();
        try {
            // The player is resumed, so the notice starts CallDialogActivity. The test must build
            // that activity from the started intent, as Android would.
            LocalNoticeManager.add(3, "Event", "A raid begins", 0, 0, null);
            Intent dialogIntent = shadowOf(app).getNextStartedActivity();
            CallDialogActivity dialogActivity =
                    Robolectric.buildActivity(CallDialogActivity.class, dialogIntent).setup().get();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Event", shadowOf(dialog).getTitle().toString());
            assertEquals("A raid begins", shadowOf(dialog).getMessage().toString());
            assertEquals("關閉", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
            // Clicking the positive button finishes the dialog activity.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(dialogActivity.isFinishing());

            // With the keyboard flag set, the notice shows its text as a toast, starting no
            // activity and posting no notification.
            UnityAndroidActivityClass.setKeyboardState(true);
            LocalNoticeManager.add(4, "Event", "Typing", 0, 0, null);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Typing", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(app).getNextStartedActivity());
            assertEquals(0, shadowOf(notifications).size());
        } finally {
            // Pausing and stopping clears the static foreground and visible flags, so later tests
            // start in the background.
            player.pause().stop();
        }
    }

    @Test
    public void dialogWithoutContentsFinishesAtOnce() {
        Intent intent = new Intent(app, CallDialogActivity.class)
                .putExtra(CallDialogActivity.TITLE_KEY, "Title only");

        // A dialog with a title but no message is not shown; the activity finishes during create.
        assertTrue(Robolectric.buildActivity(CallDialogActivity.class, intent).create().get().isFinishing());
    }
}
