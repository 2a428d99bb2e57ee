/*
 * A started service that does nothing but log its lifecycle. Returning START_STICKY asks Android
 * to recreate it after the system kills it, and returning null from onBind means clients cannot
 * bind to it. It holds the application object only between onCreate and onDestroy.
 */
package org.velvaLin.smartphone.common.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.velvaLin.smartphone.common.model.TalkApplication;
import org.velvaLin.smartphone.common.utils.Logger;

public class KeepAwakeService extends Service {

	private TalkApplication myApplication;

	public KeepAwakeService() {
		Logger.log("-------------------------------- constructor called from the service");
	}

	@Override
    public void onCreate() {
		super.onCreate();
		myApplication = (TalkApplication) getApplicationContext();
		Logger.log("-------------------------------- onCreate called from the service");
	}

	@Override
	public void onDestroy() {
		Logger.log("-------------------------------- onDestroy called from the service");
		myApplication = null;
		super.onDestroy();
	}

	@Override
    public IBinder onBind(Intent intent) {
	    return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}
}
