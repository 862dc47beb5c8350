/*
 * Shows a single alert dialog whose title and message come from the launching intent's extras, and
 * closes itself when the dialog is dismissed or the screen stops. onCreate checks the intent, its
 * extras, the title and the message in that order and finishes at the first missing one without
 * showing anything. The dialog is built by the nested fragment, which carries the two strings in
 * its arguments bundle and reads them back when the dialog is created. Pressing the button,
 * cancelling, or onStop all end the activity.
 */
package jp.co.dravalor.lib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

public class CallDialogActivity extends FragmentActivity {
    public static final String TAG = "CallDialogActivity";

    /**
     * Callers must put both extras under these keys; getCharSequence returns null for an absent
     * key, and onCreate then finishes immediately.
     */
    public static final String TITLE_KEY = "jp.co.dravalor.lib.CallDialogActivity.TITLE";
    public static final String CONTENTS_KEY = "jp.co.dravalor.lib.CallDialogActivity.CONTENTS";

    /**
     * The "" defaults are only placeholders: onCreate either overwrites both with non-null values
     * or finishes before they are used.
     */
    private CharSequence title = "";  //ダイアログのタイトル
    private CharSequence message = "";  //ダイアログのメッセージ内容

    //ダイアログ
    private DialogFragment fragment;

    //=============================================
    // 作成
    //=============================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "Constructor");

        //インテントを取得
        Intent intent = getIntent();
        //インテントが無い場合は終了
        if (intent == null) {
            Log.d(TAG, "intent getError!!");
            //終了
            finish();
            return;
        }

        //バンドルが無い場合は終了
        Bundle bundle = intent.getExtras();

        // An intent started with no extras at all has a null bundle, so this check must come
        // before reading either key.
        if (bundle == null) {
            Log.d(TAG, "extras getError!!");
            finish();
            return;
        }

        //タイトルを取得
        title = bundle.getCharSequence(TITLE_KEY);
        if (title == null) {
            Log.d(TAG, "title getError!!");
            finish();
            return;
        }

        //メッセージを取得
        message = bundle.getCharSequence(CONTENTS_KEY);
        // The message is required as well; a title without a message still finishes the activity
        // with nothing shown.
        if (message == null) {
            Log.d(TAG, "message getError!!");
            finish();
            return;
        }

        //ダイアログが初期化されてない場合
        if (fragment == null) {
            //ダイアログの作成
            fragment = AlertDialogFragment.newInstance(title.toString(),
                    message.toString());
            //キャンセルにしない
            fragment.setCancelable(false);
            //ダイアログ　表示
            fragment.show(getSupportFragmentManager(), "alertDialog");
            Log.d(TAG, "show Dialog");
        }
    }

    //=============================================
    // 停止
    //=============================================
    @Override
    protected void onStop() {
        Log.d(TAG, "onStop-------");
        super.onStop();
        // Finishing in onStop means the activity does not survive being hidden, for example when
        // the user switches away, so it never returns to a stale dialog.
        finish();
    }

    //=============================================
    // ダイアログ
    //=============================================
    public static class AlertDialogFragment extends DialogFragment {
        /**
         * The strings go into the arguments bundle rather than fields, because the fragment
         * framework keeps arguments when it recreates the fragment and onCreateDialog reads them
         * from there.
         */
        public static AlertDialogFragment newInstance(String title, String message) {
            Log.d(TAG, "AlertDialogFragment newInstance");

            AlertDialogFragment fragment = new AlertDialogFragment();

            Bundle args = new Bundle();
            args.putString("title", title);
            args.putString("message", message);
            fragment.setArguments(args);

            return fragment;
        }

        /**
         * The dialog is rebuilt from the arguments each time it is created; both the positive
         * button and the cancel listener end the hosting activity.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Log.d(TAG, "AlertDialogFragment onCreateDialog");

            //情報を取得
            String title = getArguments().getString("title");
            String message = getArguments().getString("message");
            //ダイアログ生成
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            //ダイアログタイトル設定
            builder.setTitle(title);
            //ダイアログメッッセージ
            builder.setMessage(message);
            //ボタン
            builder.setPositiveButton("關閉", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The button closes the dialog and also finishes the activity, since the
                    // activity exists only to host this dialog.
                    Log.d(TAG, "AlertDialogFragment setPositiveButton");

                    //アクティビティを終了
                    getActivity().finish();
                }
            });
            //キャンセルリスナー
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Log.d(TAG, "AlertDialogFragment setOnCancelListener");

                    //アクティビティを終了
                    getActivity().finish();
                }
            });

            return builder.create();
        }
    }
}
