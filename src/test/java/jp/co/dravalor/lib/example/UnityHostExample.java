/*
 * Runs one session through the library's entry points in the order a game would, printing results
 * to standard output instead of asserting. Billing runs first, against a PlayBillingStandIn bound
 * as the store. Then come WorkManager notices with the player in front, then the alarm-driven
 * LocalNoticeService, then measurement and the install referrer. Last is a notice after the player
 * goes to the background. report keeps the logsShown and toastsShown counters across calls, so
 * each log line and toast prints once after the step that caused it.
 */
package jp.co.dravalor.lib.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation.ActivityResult;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.android.vending.billing.PlayBillingStandIn;
import com.google.ads.conversiontracking.InstallReceiver;
import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.UUID;

import jp.co.CAReward_Ack.CARController;
import jp.co.cyberagent.adtech.lib.ArrayUtil;
import jp.co.dravalor.lib.CARewardSDKClass;
import jp.co.dravalor.lib.CallDialogActivity;
import jp.co.dravalor.lib.InAppBilling;
import jp.co.dravalor.lib.LocalNoticeIntent;
import jp.co.dravalor.lib.LocalNoticeManager;
import jp.co.dravalor.lib.LocalNoticeService;
import jp.co.dravalor.lib.UnityAndroidActivityClass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays Unity's part: launches the player activity and calls the library as the game's scripts
 * would, printing what comes back. Robolectric is the Android host; this class does only the
 * host's work (binding, creating the service, time passing, handing results back). Inputs:
 * -Dexample.products, -Dexample.title, -Dexample.text, -Dexample.delay (seconds).
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    private Application app;
    private int logsShown;
    private int toastsShown;

    @Test
    public void play() throws Exception {
        // Defaults apply when the properties are absent; a non-numeric example.delay fails with
        // NumberFormatException.
        String products = System.getProperty("example.products", "gem100;gem500");
        String title = System.getProperty("example.title", "Harvest");
        String text = System.getProperty("example.text", "Your crops are ready");
        int delay = Integer.parseInt(System.getProperty("example.delay", "60"));

        // setup creates, starts and resumes the player, so it stays in the foreground until the
        // pause near the end.
        ActivityController<UnityAndroidActivityClass> player =
                Robolectric.buildActivity(UnityAndroidActivityClass.class).setup();
        app = player.get().getApplication();

        // The store's console: one product per id, priced by its place in the list.
        PlayBillingStandIn store = new PlayBillingStandIn(app);
        String[] ids = products.split(";");
        for (int i = 0; i < ids.length; i++) {
            // With the default list, gem100 at index 0 costs "¥120" and 120000000 micros, and
            // gem500 at index 1 costs "¥240" and 240000000 micros.
            store.addProduct(ids[i], "Title of " + ids[i], "Description of " + ids[i],
                    "¥" + 120 * (i + 1), 120_000_000L * (i + 1), "JPY");
        }
        // Bind requests for the billing action and package get store; the idle after Init delivers
        // the connection.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(PlayBillingStandIn.BIND_ACTION).setPackage(PlayBillingStandIn.PACKAGE),
                new ComponentName(PlayBillingStandIn.PACKAGE, "InAppBillingService"), store);
        InAppBilling billing = new InAppBilling();
        billing.Init();
        idle();
        billing.getPurchaseItems(products);
        // payNext is never called, so the purchase screen answers canceled and no purchase becomes
        // owned.
        billing.startBuy(ids[0]);
        ShadowActivity buying = shadowOf(Robolectric.buildActivity(InAppBilling.InAppBillingActivity.class,
                shadowOf(app).getNextStartedActivity()).create().get());
        // No intent-sender request means no purchase screen was started, so there is no answer to
        // hand back.
        if (buying.getLastIntentSenderRequest() != null) {
            ActivityResult answer = store.purchaseScreenResult();
            buying.callOnActivityResult(buying.getLastIntentSenderRequest().requestCode,
                    answer.getResultCode(), answer.getResultData());
        }
        // With nothing owned there is nothing to consume; Destroy then unbinds before the first
        // report.
        billing.getOrderHistory(null);
        InAppBilling.sendMessageInfo();
        billing.Destroy();
        report();

        // WorkManager must be in test mode before LocalNoticeManager.init, and the driver comes
        // from the same app context.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(app);
        // With the keyboard off and the player resumed, notice 1 opens CallDialogActivity, which
        // showDialog builds.
        UnityAndroidActivityClass.setKeyboardState(false);
        LocalNoticeManager.init(app);
        LocalNoticeManager.add(1, title, text, delay, 0, "default");
        driver.setInitialDelayMet(work(1));
        showDialog();
        // With the keyboard on, notice 2 becomes toasts. The initial run and one period each show
        // one, and the report after each prints it.
        UnityAndroidActivityClass.setKeyboardState(true);
        LocalNoticeManager.add(2, title, text, delay, delay, null);
        driver.setInitialDelayMet(work(2));
        report();
        driver.setPeriodDelayMet(work(2));
        report();
        // Cancels the repeating work so that it cannot show again.
        LocalNoticeManager.remove(2);

        LocalNoticeService.launchService(app);
        // The service is created from the intent that launchService started.
        ServiceController<LocalNoticeService> service =
                Robolectric.buildService(LocalNoticeService.class, shadowOf(app).getNextStartedService()).create();
        LocalNoticeIntent notice = new LocalNoticeIntent(3, title, text, app.getApplicationInfo().icon,
                UnityAndroidActivityClass.class.getName(), app.getPackageName(), "default");
        // delay * 1000L turns seconds into milliseconds in long arithmetic: the default 60 puts
        // the alarm 60000 ms ahead.
        notice.send(app, System.currentTimeMillis() + delay * 1000L, 3);
        System.out.println("alarm scheduled: " + notice.isScheduled(app, 3));
        ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        System.out.println("alarm fires at " + alarm.triggerAtTime + " (type " + alarm.type + ")");
        // Sending the operation fires the alarm now, and idle delivers the broadcast to the
        // service.
        alarm.operation.send();
        idle();
        // remove cancels the alarm, so the next line prints false.
        notice.remove(app, 3);
        System.out.println("alarm scheduled after remove: " + notice.isScheduled(app, 3));
        LocalNoticeService.closeService(app);
        service.destroy();

        // This is logged under CARController.TAG and printed by the report below.
        new CARewardSDKClass().measure("example-pid");
        // The referrer names the first product, which is utm_source=gem100 with the defaults.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=" + ids[0]));
        idle();
        // With the defaults this prints gem100,gem500.
        System.out.println("ArrayUtil.join: " + ArrayUtil.join(",", ids));
        report();

        // After pause and stop the player is in the background, so notice 4 posts a notification
        // instead of a dialog or toast.
        player.pause().stop();
        UnityAndroidActivityClass.setKeyboardState(false);
        LocalNoticeManager.add(4, title, text, delay, 0, "default");
        driver.setInitialDelayMet(work(4));
        // Prints the title, text and channel of each posted notification.
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " on channel " + n.getChannelId());
        }
    }

    private static void idle() {
        // Runs tasks posted to the main looper, such as service connections and broadcast
        // deliveries.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private UUID work(int tag) throws Exception {
        // Unique work is named by the decimal tag, and the test driver takes the id of its first
        // WorkInfo.
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork(Integer.toString(tag)).get().get(0).getId();
    }

    /** The host opens the dialog activity that the notice started, as Android would. */
    private void showDialog() {
        Intent started = shadowOf(app).getNextStartedActivity();
        // setup creates and shows the activity, which builds the AlertDialog read back below.
        Robolectric.buildActivity(CallDialogActivity.class, started).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage()
                + " [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
    }

    /**
     * Prints the messages to Unity and the stand-ins' log lines since the last report, and the
     * latest toast if one showed since then (each step shows one at most).
     */
    private void report() {
        // Idles first so that posted work has logged before the logs are read.
        idle();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        // logsShown persists between calls, so each log line is printed at most once; lines under
        // other tags are skipped.
        for (; logsShown < logs.size(); logsShown++) {
            ShadowLog.LogItem item = logs.get(logsShown);
            if (item.tag.equals(UnityPlayer.TAG) || item.tag.equals(CARController.TAG)
                    || item.tag.equals(InstallReceiver.TAG)) {
                System.out.println(item.tag + ": " + item.msg);
            }
        }
        // Comparing counts rather than text tells a new toast from a repeat of the same text.
        if (ShadowToast.shownToastCount() > toastsShown) {
            toastsShown = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
