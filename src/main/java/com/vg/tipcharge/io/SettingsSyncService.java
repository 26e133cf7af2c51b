package com.vg.tipcharge.io;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

/**
 * The service fetches or saves the user settings and broadcasts the progress
 */
public class SettingsSyncService extends IntentService {
	
	public SettingsSyncService() {
		super("SettingsSyncService");
	}
	
	/**
	 * Marks the shared intent as finished (16) and attaches the failing code. Every early exit
	 * after the start broadcast uses this, so receivers still get a completion.
	 */
	private static void sendResult( int resultCode, Intent resultIntent, android.support.v4.content.LocalBroadcastManager localBroadcastManager) {
		resultIntent.putExtra("progress", 16);
		resultIntent.putExtra("responseMsg", resultCode);
		//fire broadcast to the receiver
		localBroadcastManager.sendBroadcast(resultIntent);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if( intent.getAction().equals( "action.settings.get")) {
			int resultCode;
			Intent resultIntent = new Intent("action.settings.show");
			android.support.v4.content.LocalBroadcastManager localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this.getBaseContext());
			// The start goes out as a copy (the receiver may read it after the end is set here); the
			// completion reuses this intent, so it also carries updateViews.
			resultIntent.putExtra("progress", 15);
			//pass the updateViews instruction
			resultIntent.putExtra("updateViews", true);
			localBroadcastManager.sendBroadcast(new Intent(resultIntent));
			//refresh user info if required
			if(intent.getBooleanExtra("userInfo", false)) {
				// Steps run in order: credentials, parameters, RFID cards. 1 means success, and
				// the first other code ends the chain and skips the later steps.
				resultCode = TipChargeApi.refreshCredentials(this.getBaseContext());
				if(resultCode != 1) {
					//failed no data
					sendResult(resultCode, resultIntent, localBroadcastManager);
					return;
				}
			}
			
			//fetch the user settings if required
			if( intent.getBooleanExtra("userSettings", false)) {
				resultCode = TipChargeApi.fetchUserParameters(this.getBaseContext());
				if(resultCode != 1) {
					//failed no data
					sendResult(resultCode, resultIntent, localBroadcastManager);
					return;
				}
			}
			
			//pull RFID cards for user as well if success so far
			if( intent.getBooleanExtra("rfidSettings", false)) {
				resultCode = TipChargeApi.fetchRfidCards(this.getBaseContext());
				if(resultCode != 1) {
					//failed no data
					sendResult(resultCode, resultIntent, localBroadcastManager);
					return;
				}
			}
			//notify completion
			resultIntent.putExtra("progress", 16);
			localBroadcastManager.sendBroadcast(resultIntent);
		} else if( intent.getAction().equals("action.settings.set")) {
			int resultCode;
			Intent resultIntent = new Intent("action.settings.show");
			android.support.v4.content.LocalBroadcastManager localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this.getBaseContext());
			resultIntent.putExtra("progress", 15);
			localBroadcastManager.sendBroadcast(new Intent(resultIntent));
			
			Bundle userInfo, mapFlags, rfidChanges;
			
			//first check if user info needs to be saved
			userInfo = intent.getBundleExtra("chInfoParams");
			if(userInfo != null) {
				resultCode = TipChargeApi.saveUserParameters(this.getBaseContext(), userInfo);
				if(resultCode != 1) {
					//some error
					sendResult(resultCode, resultIntent, localBroadcastManager);
					return;
				}
			}
			//now check and save map flags
			mapFlags = intent.getBundleExtra("mapFilterParams");
			if(mapFlags != null) {
				resultCode = TipChargeApi.saveUserFlags(this.getBaseContext(), mapFlags);
				if(resultCode != 1) {
					//some error
					sendResult(resultCode, resultIntent, localBroadcastManager);
					return;
				}
			}
			//now update the RFID card changes
			rfidChanges = intent.getBundleExtra("rfidParams");
			if(rfidChanges != null) {
				resultCode = TipChargeApi.updateRfidPin(this.getBaseContext(), rfidChanges);
				if(resultCode != 1) {
					//some error
					sendResult(resultCode, resultIntent, localBroadcastManager);
					return;
				}
			}
			resultIntent.putExtra("progress", 16);
			localBroadcastManager.sendBroadcast(resultIntent);
		}
	}
}
