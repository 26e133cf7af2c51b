/*
 * Bound service that opens a connection to a charger station host, read from string resources,
 * when it is created and closes it when destroyed. It serves as the connection's listener. Once
 * connected, it asks to start charging on the post and plug named in resources, and it logs
 * errors, progress and completion reports. The timeout timer it creates is shared with that
 * connection.
 */
package com.vg.tipcharge.io;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.vg.tipcharge.R;
import com.vg.tipcharge.io.client.ChargeConnection;
import com.vg.tipcharge.io.client.ChargeListener;
import com.vg.tipcharge.io.client.ProtocolConstants;
import com.vg.tipcharge.io.client.TimeoutTimer;

public class ChargingService extends Service implements ChargeListener {

	/**
	 * Returned to every client from onBind; it holds this service instance.
	 */
	private final IBinder binder=new ChargingBinder(this);
	private final TimeoutTimer timeoutTimer=new TimeoutTimer(ProtocolConstants.timeoutMillis);
	
	private ChargeConnection chargerClient;
	
	private ChargeStatusListener listener; //the listener instance for charge status

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		//address of the charger station
		final String chargerHost=getString(R.string.charger_host);
		
		//establish a connection with the charger station
		chargerClient=new ChargeConnection(chargerHost, timeoutTimer, this);
		// Results arrive later through the listener callbacks below; startCharge is sent only from
		// onConnected, after the connection reports success.
		chargerClient.connect();
	}

	@Override
	public void onDestroy() {
		chargerClient.close();
		super.onDestroy();
	}
	
	//ChargeListener callbacks, received from the chargerClient
	
	@Override
	public final void onConnected() {
		Log.i("msg", "you are logged in send me more messages!");
		//start charging
		chargerClient.startCharge(getString(R.string.charger_post), getString(R.string.charger_plug));
	}
	
	@Override
	public final void onError(int errorCode) {
		Log.i("msg", "you've got an error: "+errorCode);
	}

	@Override
	public final void onCharged(String chargerId, String socketId, int chargedMinutes) {
		Log.i("msg", "status updated - post: "+chargerId+"   plug: "+socketId+"   status: "+chargedMinutes);
		if(listener!=null){
		}
	}

	@Override
	public final void onProgress(int chargedMinutes) {
		Log.i("msg", "you've got status: "+chargedMinutes);
		if(listener!=null){
		}
	}
}
