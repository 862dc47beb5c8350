// Stand-in for the Play Store's billing service behind IInAppBillingService: it holds the products
// entered as in a store's console and the owned purchases. Its purchase screen answers unpaid;
// only a test's own payNext() makes the next purchase paid. Purchases are signed with a key of its
// own (SHA1withRSA, as Play signs), not Play's.
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlayBillingStandIn extends IInAppBillingService.Stub {
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PACKAGE = "com.android.vending";

    private final Context context;
    private final Map<String, JSONObject> products = new LinkedHashMap<>();
    /** Owned purchases by purchase token. */
    private final Map<String, JSONObject> owned = new LinkedHashMap<>();
    private final KeyPair key;
    private String screenSku;
    private boolean payNext;
    private int orders;

    public PlayBillingStandIn(Context context) throws GeneralSecurityException {
        this.context = context;
        key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    }

    public void addProduct(String id, String title, String description, String price,
            long priceAmountMicros, String currency) throws JSONException {
        products.put(id, new JSONObject().put("productId", id).put("type", "inapp")
                .put("price", price).put("price_amount_micros", priceAmountMicros)
                .put("price_currency_code", currency).put("title", title)
                .put("description", description));
    }

    /** Makes the purchase screen's next answer paid. Only a test calls this. */
    public void payNext() {
        payNext = true;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String id : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (products.containsKey(id)) {
                details.add(products.get(id).toString());
            }
        }
        Bundle bundle = response(0);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        if (!products.containsKey(sku)) {
            return response(4);
        }
        screenSku = sku;
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage(PACKAGE)
                .putExtra("productId", sku);
        Bundle bundle = response(0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return bundle;
    }

    /** What the purchase screen of the last buy intent hands back to the activity that started it. */
    public ActivityResult purchaseScreenResult() throws JSONException, GeneralSecurityException {
        Intent data = new Intent();
        if (!payNext) {
            data.putExtra("RESPONSE_CODE", 1);
            return new ActivityResult(Activity.RESULT_CANCELED, data);
        }
        payNext = false;
        String token = "token." + context.getPackageName() + "." + (++orders);
        // The purchase data has no developerPayload, and the payload passed to getBuyIntent is
        // dropped; Play puts that payload into the purchase data.
        JSONObject purchase = new JSONObject().put("orderId", "GPA.stand-in." + orders)
                .put("packageName", context.getPackageName()).put("productId", screenSku)
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("purchaseToken", token);
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(key.getPrivate());
        signer.update(purchase.toString().getBytes());
        owned.put(token, purchase);
        data.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase.toString())
                .putExtra("INAPP_DATA_SIGNATURE", Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
        return new ActivityResult(Activity.RESULT_OK, data);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // This ignores type and continuationToken and returns no INAPP_DATA_SIGNATURE_LIST. Play's
        // service also lists each purchase's signature there.
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> purchases = new ArrayList<>();
        for (JSONObject purchase : owned.values()) {
            skus.add(purchase.optString("productId"));
            purchases.add(purchase.toString());
        }
        Bundle bundle = response(0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? 0 : 8;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
