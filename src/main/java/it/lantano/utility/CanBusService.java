/*
 * Android service that only logs its creation and destruction, and clears the shared CONNESSO flag
 * when it is destroyed.
 */
package it.lantano.utility;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class CanBusService extends Service{

	
	private static final String TAG = "CANBUS_SERVICE";

	public static boolean CONNESSO = false;
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind, so the service can only be started.
		return null;
	}
	@Override
	public void onCreate() {
		Log.e(TAG, "onCreate");
		
	}
	@Override
	public void onDestroy() {
		Log.e(TAG, "onDestroy");
		CONNESSO = false;
		super.onDestroy();
	}
	
	public static String GetDataFromCan(String path){
		return path;
	}
}
