/*
 * Bridges a Unity game to the Google Play in-app billing AIDL service, API version 3. Init binds
 * the service and stores the binder in a static field. getPurchaseItems queries product details,
 * getOrderHistory pages through owned purchases and consumes them, and startBuy launches the
 * nested activity that runs the payment flow. Results reach the Unity object "_InAppPurchase"
 * through UnitySendMessage; the last function and value sent are kept in static fields so
 * sendMessageInfo can resend them and the activity can tell whether anything was sent. Init must
 * run first, because the binder and the order list are only created there.
 */
package jp.co.dravalor.lib;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.unity3d.player.UnityPlayer;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBilling {

    /**
     * Passes the product ID from startBuy to InAppBillingActivity.onCreate, since the activity is
     * started with no extras.
     */
    public static String m_productId = "";
    /**
     * Stays null until onServiceConnected runs and is set back to null on disconnect; every
     * billing call checks it and reports or logs a service error while it is null.
     */
    public  static IInAppBillingService mBillingService;
    public  static ServiceConnection mServiceConnection ;
    /**
     * Last Unity method name and value sent. Each operation resets both to "" first, so an empty
     * value means nothing has been sent since that operation began.
     */
    public static String mSendMessageFunc = "";
    public static String mSendMessageValue = "";

    /**
     * Created in Init's runnable; getPurchaseItems clears it, and getOrderHistory collects
     * purchase JSON from every page in it before consuming.
     */
    public ArrayList<String> mOrderListed;

    /**
     * Binding is asynchronous, so mBillingService is still null when Init returns, and calls made
     * before onServiceConnected take their service-error branch.
     */
    public void Init() {

        Activity activity = UnityPlayer.currentActivity ;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("Unity","Init");

                mSendMessageFunc = "";
                mSendMessageValue = "";
                //購入済み一覧
                mOrderListed = new ArrayList();

                mServiceConnection =new ServiceConnection()		{
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        // asInterface wraps the raw binder in the generated proxy, and all later
                        // billing calls go through it as IPC.
                        mBillingService =IInAppBillingService.Stub.asInterface(service);
                        //サービス正常動作時の処理について
                        Log.d("Unity","onServiceConnected");
                    }
                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        //サービス接続途切れ時の処理
                        mBillingService=null;
                        Log.d("Unity","onServiceDisconnected");
                    }
                };

                // The explicit package makes this an explicit service intent; on Android 5.0 and
                // later, bindService throws for an implicit one.
                Intent serviceIntent = new Intent(
                        "com.android.vending.billing.InAppBillingService.BIND");
                serviceIntent.setPackage("com.android.vending");
                activity.bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
            }
        });


    }

    /**
     * Unbinding does not trigger onServiceDisconnected, which runs only when the service
     * connection is lost, so mBillingService keeps its last value after this.
     */
    public void Destroy() {

        mSendMessageFunc = "";
        mSendMessageValue= "";

        Log.d("Unity","Destroy");
        //サービス条件対応
        if((mServiceConnection!=null)&&(UnityPlayer.currentActivity != null))
        {
            Log.d("Unity","unbindService");
            UnityPlayer.currentActivity.unbindService(mServiceConnection);

        }
    }
    /**
     * itemString is a ";"-separated list of product IDs. The details of every ID found come back
     * to Unity in one message.
     */
    public void getPurchaseItems(final String itemString) {

        mSendMessageFunc = "";
        mSendMessageValue = "";
        // This runs on the calling thread before anything is posted, so it throws
        // NullPointerException unless Init's runnable has already created the list.
        mOrderListed.clear();

        Activity activity = UnityPlayer.currentActivity ;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Log.d("Unity","getPurchaseItems");

                ArrayList<String> itemIdList = new ArrayList();
                // "gem_100;gem_500" becomes the two IDs gem_100 and gem_500 in the ITEM_ID_LIST
                // query.
                String itemIds[] = itemString.split(";");
                for (int iIndex = 0; iIndex < itemIds.length; iIndex++) {

                    itemIdList.add(itemIds[ iIndex] );

                    Log.d("Unity", "str1Ary:"+itemIds[ iIndex] );

                }
                Bundle query = new Bundle();
                query.putStringArrayList("ITEM_ID_LIST",itemIdList);

                if(mBillingService!=null)
                {
                    try {
                        // This is a synchronous IPC call made on the UI thread. A RESPONSE_CODE of
                        // 0 is the billing API's success code.
                        Bundle skuDetails =	mBillingService.getSkuDetails(3, activity.getPackageName(),	"inapp", query);
                        int response = skuDetails.getInt("RESPONSE_CODE");
                        Log.d("Unity","response:"+response);
                        if(response==0)
                        {
                            Log.d("Unity","BILLING_RESPONSE_RESULT_OK");
                            ArrayList<String> details = skuDetails.getStringArrayList("DETAILS_LIST");
                            Log.d("Unity","count:"+details.size());

                            boolean first = true;
                            String text = "";
                            // Each product adds five ";"-separated fields (ID, title, description,
                            // price, micros), and records are joined by ";" as well, so two
                            // products give "id1;t1;d1;p1;m1;id2;t2;d2;p2;m2" and the receiver
                            // must read the fields in groups of five.
                            String priceAmountMicros = "0";
                            //検索回す
                            for (String item : details)
                            {
                                final JSONObject jo = new JSONObject(item);
                                String productId = jo.getString("productId") ;//商品ID
                                jo.getString("type") ;
                                String price = jo.getString("price") ;
                                priceAmountMicros = jo.getString("price_amount_micros") ;
                                String priceCurrencyCode = jo.getString("price_currency_code") ;
                                String title = jo.getString("title") ;//商品title
                                String description = jo.getString("description") ;

                                if(first)
                                {
                                    first = false;
                                }else{
                                    text +=";";
                                }
                                text += productId;
                                text += ";";
                                text += title;
                                text += ";";
                                text += description;
                                text += ";";
                                text += price;
                                text += ";";
                                text += priceAmountMicros;
                            }
                            // A successful query that matches no products is reported as the error
                            // value List_size_none, not as an empty OK.
                            if(details.size() > 0)
                            {
                                setLogAndSendMessage("BILLING_RESPONSE_OK", text, true);
                            }else{
                                setLogAndSendMessage("BILLING_SERVICE_ERROR","List_size_none",true);
                            }
                        }else{
                            // The numeric code becomes the value: a response of 3 sends
                            // "_onBILLING_RESPONSE_NG" with "3".
                            setRequestCodeErrorLogAndSendMessage("BILLING_RESPONSE_NG", "", response, true);
                        }
                    } catch (RemoteException e) {// IPC回線途切れで fail
                        // A broken IPC connection and malformed JSON both go to the same Unity
                        // method and differ only in the value string.
                        setLogAndSendMessage("BILLING_SERVICE_ERROR","remote_error",true);
                        e.printStackTrace();
                    } catch (JSONException e) {//解析 fail
                        setLogAndSendMessage("BILLING_SERVICE_ERROR","json_error",true);
                        e.printStackTrace();
                    }
                }else{
                    setLogAndSendMessage("BILLING_SERVICE_ERROR","service_error",true);
                }
            }
        });

    }
    /**
     * subs is the continuation token passed to getPurchases; each call fetches one page of owned
     * in-app purchases. This method sends nothing to Unity and only logs its results.
     */
    public void getOrderHistory(final String subs){

        mSendMessageFunc = "";
        mSendMessageValue = "";

        Activity activity = UnityPlayer.currentActivity ;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {


                Log.d("Unity","getOrderHistory");

                if(mBillingService != null)
                {
                    try {

                        Bundle ownedItems;
                        int response;
                        ownedItems = mBillingService.getPurchases(3,
                                activity.getPackageName() , "inapp", subs);

                        response = ownedItems.getInt("RESPONSE_CODE");
                        Log.d("Unity","response:"+response);
                        if (response == 0) {
                            // 商品一覧を IDListとListにそれぞれ入れる
                            ArrayList<String> ownedSkus =
                                    ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                            ArrayList<String>  purchaseDataList =
                                    ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                            //続きがある場合のトークン(NULLなら終端)
                            String next = ownedItems.getString("INAPP_CONTINUATION_TOKEN");

                            // The data list sets the loop count, and each entry is raw purchase
                            // JSON that is held until the last page has arrived.
                            int count = purchaseDataList.size();
                            for (int i = 0; i < count; ++i) {
                                String purchaseData = purchaseDataList.get(i);
                                String sku = ownedSkus.get(i);

                                mOrderListed.add(purchaseData);
                                //これで決済済一覧は生成完了

                            }

                            //トークンがまだ返る場合は更新
                            if (next != null) {
                                // The recursive call posts another UI-thread runnable for the next
                                // page, while mOrderListed keeps growing, so consumption happens
                                // only once, after a page returns a null token.
                                getOrderHistory(next);
                            }
                            else{

                                // Every collected purchase is consumed, whatever its
                                // purchaseState; a purchase with no purchaseToken field is
                                // consumed with the token "".
                                for (int iCount = 0; iCount < mOrderListed.size(); iCount++) {

                                    String str = mOrderListed.get(iCount);
                                    JSONObject purchase = new JSONObject(str);
                                    String orderId= "";
                                    if(!purchase.isNull("orderId"))
                                    {
                                        orderId =  purchase.getString("orderId");
                                    }
                                    String productId= "";
                                    if(!purchase.isNull("productId"))
                                    {
                                        productId =  purchase.getString("productId");
                                    }
                                    String purchaseState= "";
                                    if(!purchase.isNull("purchaseState"))
                                    {
                                        purchaseState =  purchase.getString("purchaseState");
                                    }

                                    String purchaseToken = "";
                                    if(!purchase.isNull("purchaseToken"))
                                    {
                                        purchaseToken = purchase.getString("purchaseToken");
                                    }
                                    //購入を消費
                                    response = mBillingService.consumePurchase(3, activity.getPackageName() , purchaseToken);

                                    // The consume result is only logged, so Unity is not told
                                    // which consumptions failed.
                                    if(response == 0)
                                    {
                                        //OKな処理
                                        Log.d("Unity","OK coms");

                                    }else{
                                        Log.d("Unity","error response");
                                    }
                                }
                                // Clearing the list after consuming lets the next history request
                                // start empty.
                                mOrderListed.clear();
                            }


                        }
                        else{
                            Log.d("Unity","error response");
                        }
                    } catch (RemoteException e) {
                        Log.d("Unity","error RemoteException");
                        e.printStackTrace();
                    } catch (JSONException e) {
                        Log.d("Unity","error JSONException");
                        e.printStackTrace();
                    }
                }else{
                    //server error
                    Log.d("Unity","none service");
                }
            }
        });


    }

    /**
     * The purchase result is not returned from here; it reaches Unity later through a message sent
     * by InAppBillingActivity.
     */
    public void startBuy(String pdId){

        mSendMessageFunc = "";
        mSendMessageValue = "";

        // The static hand-off field is set before the activity is launched, so a second startBuy
        // made before onCreate runs would replace the first product ID.
        m_productId= pdId ;

        Activity activity = UnityPlayer.currentActivity ;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Log.d("Unity","begin startBuy");
                // The Application object is not an Activity, so the else branch runs and adds
                // FLAG_ACTIVITY_NEW_TASK, which starting an activity from a non-activity context
                // requires.
                Context context = activity.getApplicationContext();
                Intent intent = new Intent(context, InAppBillingActivity.class);

                if(context instanceof Activity) {
                    // Activity から起動
                    Log.d("Unity","instanceof");
                    ((Activity) context).startActivity(intent);

                } else {
                    // Application から起動
                    Log.d("Unity","not instanceof");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Log.d("Unity","setFlags");
                    context.startActivity(intent);
                    Log.d("Unity","startActivity");

                }
            }
        });

    }

    /**
     * Adds the "_on" prefix to form the Unity method name, so "BILLING_RESPONSE_OK" calls
     * "_onBILLING_RESPONSE_OK" on the "_InAppPurchase" object.
     */
    public static void setLogAndSendMessage(final String toTarget,final String detail,final boolean flag){
        Log.d("Unity",toTarget);
        setSendMessage("_on"+toTarget,detail,flag);

    }
    /**
     * The fields are recorded before sending, so sendMessageInfo can repeat this message and
     * InAppBillingActivity.onDestroy sees that a result was sent.
     */
    public static void setSendMessage(final String newFunc,final String value,final boolean flag){
        Log.d("Unity",newFunc);
        mSendMessageFunc = newFunc;
        mSendMessageValue = value;
        UnityPlayer.UnitySendMessage("_InAppPurchase",newFunc,value);
    }
    /**
     * Resends the last recorded message; if nothing has been sent since the last reset, it sends
     * "" as both method and value.
     */
    public static void sendMessageInfo(){
        Log.d("Unity","sendMessageInfo::"+mSendMessageFunc+":"+mSendMessageValue);
        UnityPlayer.UnitySendMessage("_InAppPurchase",mSendMessageFunc,mSendMessageValue);

    }
    /**
     * The suffix is appended to the target and the code is sent as text: ("BILLING_RESPONSE_NG",
     * "_BUY", 5) calls "_onBILLING_RESPONSE_NG_BUY" with "5".
     */
    public static void setRequestCodeErrorLogAndSendMessage(final String target,final String suffix,final int code,final boolean flag){
        String num = String.valueOf(code);
        setLogAndSendMessage(target+suffix, num,flag);
    }

    /**
     * A short-lived activity that runs one purchase: onCreate calls buy, which either starts the
     * payment screen or reports an error and finishes; onActivityResult then reports the outcome
     * and finishes.
     */
    public static class InAppBillingActivity extends Activity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            Log.d("Unity","InAppBillingActivity onCreate");
            super.onCreate(savedInstanceState);
            String productId = m_productId;

            // Resetting here is what lets onDestroy tell whether this activity sent a result
            // before closing.
            mSendMessageFunc ="";
            mSendMessageValue = "";
            buy(productId);

        }
        @Override
        protected void onStart() {
            Log.d("Unity","InAppBillingActivity onStart");
            super.onStart();
        }
        @Override
        protected void onResume() {
            Log.d("Unity","InAppBillingActivity onResume");
            super.onResume();
        }
        @Override
        protected void onPause() {
            Log.d("Unity","InAppBillingActivity onPause");
            super.onPause();
        }
        @Override
        protected void onRestart() {
            Log.d("Unity","InAppBillingActivity onRestart");
            super.onRestart();
        }
        @Override
        protected void onStop() {
            Log.d("Unity","InAppBillingActivity onStop");
            super.onStop();
        }
        @Override
        protected void onDestroy() {
            Log.d("Unity","InAppBillingActivity onDestroy");
            //メッセージ未送信のまま終了した場合はエラーを通知
            if((mSendMessageFunc=="")||(mSendMessageValue==""))
            {
                Log.d("Unity","InAppBillingActivity activity_error");
                setLogAndSendMessage("BILLING_ACTIVITY_DESTROY_ERROR","activity_error",false);
            }

            super.onDestroy();
        }
        /**
         * Asks the service for a buy intent with an empty developer payload, then starts it with
         * request code 1001, the code onActivityResult checks for.
         */
        public void buy(String productId) {
            //最終的にonActvityResult から 次いってを繰り返す
            Log.d("Unity","buy");
            if(mBillingService!=null)
            {
                Log.d("Unity","billingService OK");
                try {
                    Bundle bundle = mBillingService.getBuyIntent(3,
                            getPackageName(), productId, "inapp", "");
                    int response = bundle.getInt("RESPONSE_CODE");
                    if(response == 0){

                        Log.d("Unity","BILLING_RESPONSE_RESULT_OK");

                        PendingIntent pendingIntent = bundle.getParcelable("BUY_INTENT");
                        //続いて決済画面へ移行
                        Log.d("Unity","startIntentSenderForResult");
                        // The activity stays open during payment; the flow continues in
                        // onActivityResult with the same request code.
                        startIntentSenderForResult(
                                pendingIntent.getIntentSender(), 1001, new Intent(),
                                0, 0, 0);
                    }
                    else{
                        Log.d("Unity","BILLING_RESPONSE_NG:"+response);
                        setRequestCodeErrorLogAndSendMessage("BILLING_RESPONSE_NG", "_BUY",response,false);
                        // The error message is recorded before finish, so onDestroy finds the
                        // fields set and does not send a second error.
                        finish();
                    }
                } catch (RemoteException e) {
                    setLogAndSendMessage("BILLING_SERVICE_ERROR_BUY","remote_error",false);

                    e.printStackTrace();
                    finish();
                } catch (IntentSender.SendIntentException e) {
                    setLogAndSendMessage("BILLING_SERVICE_ERROR_BUY","send_error",false);

                    e.printStackTrace();
                    finish();
                }
            }else{
                //server error
                setLogAndSendMessage("BILLING_SERVICE_ERROR_BUY","service_error",false);

                finish();
            }

        }
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            Log.d("Unity","InAppBillingActivity onActivityResult");
            Log.d("Unity","requestCode:"+requestCode);
            Log.d("Unity","requestCode:"+resultCode);
            // The result extras are read before the request and result codes are checked, so the
            // logs show RESPONSE_CODE on every path.
            int response = data.getExtras().getInt("RESPONSE_CODE");
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            Log.d("Unity","RESPONSE_CODE:"+response);

            if (requestCode == 1001) {
                if (resultCode == RESULT_OK) {
                    // ok
                    if (response == 0) {

                        if (purchaseData == null) {
                            purchaseData ="";
                        }
                        if (signature == null){
                            signature = "";
                        }

                        // Purchase JSON and signature are joined by ";", and a null part becomes
                        // "": with no data at all, sendData is just ";".
                        String sendData = purchaseData + ";" + signature;

                        try {
                            //privatemodeのフォルダでtext生成
                            FileOutputStream outputStream = openFileOutput("_InAppPurchase",
                                    Context.MODE_PRIVATE);
                            PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream, "UTF-8"));

                            writer.append(sendData);

                            writer.close();

                            // The working directory is only logged and does not change where the
                            // file is written.
                            String userDir = System.getProperty("user.dir");
                            Log.d("Unity","writer OK");
                            Log.d("Unity","user.dir:"+userDir);
                        }catch (FileNotFoundException e)
                        {
                            e.printStackTrace();
                            Log.d("Unity","BILLING_FILE_NOT_FOUND");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            Log.d("Unity","BILLING_UNSUPPORT_ENCODE");
                        }

                        // The success message is sent even when writing the file failed, because
                        // those exceptions are only logged above.
                        setLogAndSendMessage("BILLING_RESPONSE_OK_CONS",sendData,false);

                        finish();
                        return;
                    }
                    else{
                        Log.d("Unity","処理失敗 BILLING_RESPONSE_NG:"+response);
                        setRequestCodeErrorLogAndSendMessage("BILLING_RESPONSE_NG", "_RES", response, false);
                        finish();
                        return;
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    Log.d("Unity","キャンセル BILLING_SERVICE_ERROR_RES:"+response);
                    // The result code is appended to the value, so a cancel (RESULT_CANCELED, 0)
                    // sends "result_cancel_error:0".
                    setLogAndSendMessage("BILLING_SERVICE_ERROR_RES","result_cancel_error:"+resultCode,false);

                    //error
                    finish();
                    return;

                } else {
                    Log.d("Unity","それ以外 BILLING_SERVICE_ERROR_RES:"+response);
                    setLogAndSendMessage("BILLING_SERVICE_ERROR_RES","result_else_error:"+resultCode,false);

                    finish();
                    return;


                }
            } else {
                // A result for any request code other than 1001 is still reported as an error and
                // ends the activity, and the unexpected code is appended to the value.
                Log.d("Unity","課金決済処理ではない BILLING_SERVICE_ERROR_RES:"+response);
                setLogAndSendMessage("BILLING_SERVICE_ERROR_RES","result_none_error:"+requestCode,false);

                finish();
                return;
            }
        }
    }

}
