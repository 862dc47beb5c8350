/*
 * Drives InAppBilling against a PlayBillingStandIn that Robolectric hands out as the bound billing
 * service. Checks the messages InAppBilling sends to Unity, which are read back from the log under
 * UnityPlayer.TAG. connect must run before any call that needs the service. buy plays the purchase
 * activity and, when that activity started a purchase screen, hands it the store's answer. Whether
 * that answer is paid depends on calling store.payNext() before buy.
 */
package jp.co.dravalor.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation.ActivityResult;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayBillingStandIn;
import com.unity3d.player.UnityPlayer;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InAppBillingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final InAppBilling billing = new InAppBilling();
    private PlayBillingStandIn store;

    @Before
    public void setUp() throws Exception {
        // Creating the player activity sets UnityPlayer.currentActivity, as
        // UnityAndroidActivityClassTest checks.
        Robolectric.buildActivity(UnityAndroidActivityClass.class).create();
        store = new PlayBillingStandIn(app);
        // Prices are in micros: 120000000 micros is 120 yen, listed as "¥120".
        store.addProduct("gem100", "Gems", "100 gems", "¥120", 120000000L, "JPY");
        store.addProduct("gem500", "Gem pack", "500 gems", "¥480", 480000000L, "JPY");
    }

    private void connect() {
        // Any bindService for the billing action and package gets store as its binder. Idling the
        // main looper after Init delivers the connection, so later calls see the service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(PlayBillingStandIn.BIND_ACTION).setPackage(PlayBillingStandIn.PACKAGE),
                new ComponentName(PlayBillingStandIn.PACKAGE, "InAppBillingService"), store);
        billing.Init();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String lastMessage() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(UnityPlayer.TAG);
        // Only the newest entry is returned; this throws IndexOutOfBoundsException if nothing was
        // logged under the tag.
        return logs.get(logs.size() - 1).msg;
    }

    /** Opens the purchase activity that startBuy started and hands it the purchase screen's answer. */
    private InAppBilling.InAppBillingActivity buy(String productId) throws Exception {
        billing.startBuy(productId);
        Intent started = shadowOf(app).getNextStartedActivity();
        InAppBilling.InAppBillingActivity activity =
                Robolectric.buildActivity(InAppBilling.InAppBillingActivity.class, started).create().get();
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        // The request is null when the activity started no purchase screen, as in the failing
        // cases of errorsAreSentToUnity, so no answer is handed back.
        if (request != null) {
            ActivityResult answer = store.purchaseScreenResult();
            shadowOf(activity).callOnActivityResult(request.requestCode, answer.getResultCode(),
                    answer.getResultData());
        }
        return activity;
    }

    @Test
    public void productListIsSentToUnityUntilDestroyUnbinds() {
        connect();
        billing.getPurchaseItems("gem100;gem500");

        // There is one product per requested id, in request order, each as
        // id;title;description;price;micros, all joined by ';'.
        assertEquals("_InAppPurchase _onBILLING_RESPONSE_OK gem100;Gems;100 gems;¥120;120000000;"
                + "gem500;Gem pack;500 gems;¥480;480000000", lastMessage());
        // Exactly two messages now, both the product list: sendMessageInfo repeats it, and connect
        // itself logs nothing under this tag.
        InAppBilling.sendMessageInfo();
        assertEquals(2, ShadowLog.getLogsForTag(UnityPlayer.TAG).size());
        assertEquals(ShadowLog.getLogsForTag(UnityPlayer.TAG).get(0).msg, lastMessage());

        billing.Destroy();
        // Destroy must unbind the connection that InAppBilling keeps in its static
        // mServiceConnection.
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(InAppBilling.mServiceConnection));
    }

    @Test
    public void paidPurchaseIsSavedAndSent() throws Exception {
        connect();
        // Without payNext the purchase screen answers canceled; see errorsAreSentToUnity.
        store.payNext();
        InAppBilling.InAppBillingActivity activity = buy("gem100");

        String sent = lastMessage();
        // The message is this prefix followed by the saved text. The file _InAppPurchase holds the
        // purchase JSON, then ';' and a trailing part that is not checked.
        assertEquals("_InAppPurchase _onBILLING_RESPONSE_OK_CONS ",
                sent.substring(0, sent.indexOf('{')));
        String saved;
        try (FileInputStream in = activity.openFileInput("_InAppPurchase")) {
            saved = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertEquals(sent.substring(sent.indexOf('{')), saved);
        assertEquals("gem100", new JSONObject(saved.substring(0, saved.lastIndexOf(';')))
                .getString("productId"));
    }

    @Test
    public void orderHistoryConsumesOwnedPurchases() throws Exception {
        connect();
        store.payNext();
        buy("gem500");
        // The store ignores these arguments and lists each owned purchase, so 1 means the paid
        // gem500.
        assertEquals(1, store.getPurchases(3, "", "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_DATA_LIST").size());

        // getOrderHistory must consume each owned purchase through consumePurchase, which removes
        // it from the store's list.
        billing.getOrderHistory(null);

        assertEquals(0, store.getPurchases(3, "", "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_DATA_LIST").size());
    }

    @Test
    public void errorsAreSentToUnity() throws Exception {
        // Clears the static service and calls Init before connect has registered a binding, so the
        // first two calls find no service.
        InAppBilling.mBillingService = null;
        billing.Init();
        billing.getPurchaseItems("gem100");
        assertEquals("_InAppPurchase _onBILLING_SERVICE_ERROR service_error", lastMessage());
        buy("gem100");
        assertEquals("_InAppPurchase _onBILLING_SERVICE_ERROR_BUY service_error", lastMessage());

        connect();
        // "unknown" is not a product, so getSkuDetails returns an empty DETAILS_LIST and
        // getBuyIntent returns code 4, which is passed on to Unity.
        billing.getPurchaseItems("unknown");
        assertEquals("_InAppPurchase _onBILLING_SERVICE_ERROR List_size_none", lastMessage());
        buy("unknown");
        assertEquals("_InAppPurchase _onBILLING_RESPONSE_NG_BUY 4", lastMessage());
        // payNext was not called, so the screen answers RESULT_CANCELED with RESPONSE_CODE 1.
        buy("gem100");
        assertEquals("_InAppPurchase _onBILLING_SERVICE_ERROR_RES result_cancel_error:0", lastMessage());
    }
}
