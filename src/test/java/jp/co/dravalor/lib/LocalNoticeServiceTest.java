/*
 * Checks the alarm path for notices. LocalNoticeIntent schedules, finds and cancels AlarmManager
 * alarms, and LocalNoticeService registers a receiver that turns a fired alarm into a
 * notification. IntentAlarm does the same scheduling for activity intents. The service is built
 * from the intent that launchService started, because Robolectric records the start without
 * creating the service. Alarms are read back from Robolectric's AlarmManager shadow and fired by
 * sending their PendingIntent.
 */
package jp.co.dravalor.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class LocalNoticeServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = app.getSystemService(AlarmManager.class);
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    private LocalNoticeIntent notice(int tag, String category) {
        // Each notice uses the app's icon and opens UnityAndroidActivityClass; only the tag and
        // category vary.
        return new LocalNoticeIntent(tag, "Stamina", "Stamina is full", app.getApplicationInfo().icon,
                UnityAndroidActivityClass.class.getName(), category, "default");
    }

    private ServiceController<LocalNoticeService> launch() {
        LocalNoticeService.launchService(app);
        return Robolectric.buildService(LocalNoticeService.class, shadowOf(app).getNextStartedService())
                .create();
    }

    @Test
    public void sentNoticeFiresIntoTheRunningService() throws Exception {
        ServiceController<LocalNoticeService> service = launch();
        // Trigger times are wall-clock milliseconds, here one minute ahead.
        long trigger = System.currentTimeMillis() + 60_000;
        notice(5, app.getPackageName()).send(app, trigger, 5);

        ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(trigger, alarm.triggerAtTime);
        // Sending the operation broadcasts the notice. Idling the main looper delivers it to the
        // service's receiver, which posts notification 5.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        Notification notification = shadowOf(notifications).getNotification(5);
        assertEquals("Stamina is full", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        service.destroy();
    }

    @Test
    public void receiverTakesOnlyTheAppsOwnCategory() {
        ServiceController<LocalNoticeService> service = launch();

        // Robolectric delivers on the action alone, so the receiver's own filter is asked.
        IntentFilter filter = null;
        // Keeps the last receiver whose filter has the notice action. If there is none, filter
        // stays null and the match below throws.
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            if (receiver.getIntentFilter().hasAction(LocalNoticeService.LOCAL_NOTICE)) {
                filter = receiver.getIntentFilter();
            }
        }
        // IntentFilter.match returns a negative code on a mismatch, so a notice whose category is
        // another package is refused.
        assertTrue(filter.match(app.getContentResolver(), notice(6, app.getPackageName()), false, "t") >= 0);
        assertTrue(filter.match(app.getContentResolver(), notice(6, "com.example.other"), false, "t") < 0);
        service.destroy();
    }

    @Test
    public void isScheduledUntilRemoved() {
        LocalNoticeIntent notice = notice(5, app.getPackageName());
        assertFalse(notice.isScheduled(app, 12));

        // The same id 12 goes to send, isScheduled and remove.
        notice.send(app, System.currentTimeMillis() + 60_000, 12);
        assertTrue(notice.isScheduled(app, 12));

        notice.remove(app, 12);
        assertFalse(notice.isScheduled(app, 12));
        // remove also cancels the alarm, leaving none scheduled.
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void repeatingAlarmKeepsItsInterval() {
        notice(8, app.getPackageName()).sendRepeat(app, 1_000L, AlarmManager.INTERVAL_HOUR, 8);

        assertEquals(AlarmManager.INTERVAL_HOUR, shadowOf(alarms).getNextScheduledAlarm().interval);
    }

    @Test
    public void activityAlarmsAreSetAndCancelled() {
        Intent open = new Intent(app, UnityAndroidActivityClass.class);
        IntentAlarm alarm = new IntentAlarm();
        alarm.setActivity(app, open, 5_000L, 3);
        alarm.setRepeatActivity(app, open, 9_000L, AlarmManager.INTERVAL_DAY, 4);

        // Both alarms open the same intent, so the checks on the next alarm hold whichever of the
        // two it is.
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
        ScheduledAlarm first = shadowOf(alarms).getNextScheduledAlarm();
        assertTrue(shadowOf(first.operation).isActivityIntent());
        assertEquals(open.getComponent(), shadowOf(first.operation).getSavedIntent().getComponent());

        // Each alarm is cancelled by the id it was set with, 3 and 4.
        alarm.cancelActivity(app, open, 3);
        alarm.cancelActivity(app, open, 4);
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void isAwakeServiceFollowsTheRunningService() {
        // The result follows ActivityManager's running services, which Robolectric lists only
        // after setServices, so the entry is added by hand.
        assertFalse(LocalNoticeService.isAwakeService(app));

        launch();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, LocalNoticeService.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        assertTrue(LocalNoticeService.isAwakeService(app));

        LocalNoticeService.closeService(app);
        // closeService stops the service by its component.
        assertEquals(running.service, shadowOf(app).getNextStoppedService().getComponent());
    }
}
