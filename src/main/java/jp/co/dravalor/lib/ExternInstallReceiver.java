/*
 * Receives broadcasts and passes each intent straight to a conversion-tracking InstallReceiver,
 * which is created once for each receiver instance in the constructor.
 */
package jp.co.dravalor.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.ads.conversiontracking.InstallReceiver;

public class ExternInstallReceiver extends BroadcastReceiver {

	private InstallReceiver mConversiontracking_InstallReceiver;

	//=============================================
	// コンストラクタ
	//=============================================
	public ExternInstallReceiver(){
		Log.d("Unity","ExternInstallReceiver start");
		mConversiontracking_InstallReceiver = new InstallReceiver();
		Log.d("Unity","ExternInstallReceiver end");
	}

	//=============================================
	// 動作時実行部
	//=============================================
	@Override
	public void onReceive(Context context, Intent intent) {

		Log.d("Unity","onReceive start");

		// The delegate is handed the application context instead of the receiver's own context, so
		// any work it starts uses a context that lives for the whole process.
		mConversiontracking_InstallReceiver.onReceive(context.getApplicationContext(), intent);

		Log.d("Unity","onReceive end");

	}
}
