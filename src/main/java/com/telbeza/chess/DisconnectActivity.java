/*
 * Starts and binds the application's service class, calls disconnect on it once bound, and then
 * finishes; the binding is released in onStop.
 */
package com.telbeza.chess;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class DisconnectActivity extends Activity {
	
	OnlineService service;
	
	ServiceConnection connection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName arg0, IBinder arg1) {
		    // The binder must be an OnlineService.LocalBinder, or this cast throws
		    // ClassCastException.
		    OnlineService.LocalBinder binder = (OnlineService.LocalBinder) arg1;
		    service = binder.service;
		    
		    service.disconnect();
			
		    finish();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
		}
	};
	
	@Override
	protected void onStart() {
		super.onStart();
	    
		Intent intent = new Intent(this, ((BaseApplication)getApplication()).getServiceClass());
		startService(intent);
	    bindService(intent, connection, BIND_AUTO_CREATE);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		unbindService(connection);
	}
}
