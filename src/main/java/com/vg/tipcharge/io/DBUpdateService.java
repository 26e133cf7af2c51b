package com.vg.tipcharge.io;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;

import com.vg.tipcharge.provider.TipContentProvider;

/**
 * this service fetches consumptions and charger reports for the parts of a range that are not stored yet
 */

public class DBUpdateService extends IntentService {
	
	public DBUpdateService() {
		super("DBUpdateService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Every intent must carry an action, because getAction() is used before the comparison.
		if( intent.getAction().equals( "action.consumption.update")) {
			long fromTime = intent.getLongExtra("from", 0l);
			long toTime = intent.getLongExtra("to", 0l);
			// Missing extras read as 0. An absent bound, a zero bound or an inverted range returns
			// without sending any broadcast.
			if( fromTime == 0l || toTime == 0l || fromTime > toTime )
				return;
			android.support.v4.content.LocalBroadcastManager localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this.getBaseContext());
			Intent resultIntent = new Intent("action.consumption.show");
			// 15 marks the start. A copy is sent, as delivery comes later; the intent is reused for
			// completion, so the completion also carries from/to in millis.
			resultIntent.putExtra("param.consumption.show", 15);
			//pass the fetch interval
			resultIntent.putExtra("from", fromTime);
			resultIntent.putExtra("to", toTime);
			localBroadcastManager.sendBroadcast(new Intent(resultIntent));
			
			//convert from millis to secs
			fromTime /= 1000;
			toTime /= 1000;
			ContentResolver cr = this.getApplicationContext().getContentResolver();
			//Return min and max of columns that are already present
			//which indicate the fetch range
			String[] projection = {"MIN(start_time)",
								   "MAX(start_time)"};
			String whereClause = "start_time BETWEEN " + fromTime + " AND " + toTime + " AND " + AppUtils.getUserIdQuery();
			Cursor usageCur = cr.query(TipContentProvider.USAGE_REPORTS_URI, projection, whereClause, null, null);
			// An aggregate query returns one row even when nothing matches, and its NULLs read as
			// 0. So 0 here means nothing is stored in the range.
			long minStart = 0l, maxStop = 0l;
			if( usageCur.getCount() > 0 ) {
				//move the cursor to the top row
				usageCur.moveToFirst();
				minStart = usageCur.getLong(0);
				maxStop = usageCur.getLong(1);
			}
			usageCur.close();
			int result;
			// If nothing is stored, the whole range is fetched. Otherwise only the gaps are
			// fetched, e.g. range 100..500 with stored starts 200..300 fetches 100..200 and then
			// 300..500. The second fetch runs only if the first returned 1.
			if( minStart == 0l || maxStop == 0l ) {
				result = TipChargeApi.fetchUserConsumptions(this.getBaseContext(), fromTime, toTime);
			} else {
				//fetch the parts before and after the stored range
				result = TipChargeApi.fetchUserConsumptions(this.getBaseContext(), fromTime, minStart);
				if( result == 1 ) {
					result = TipChargeApi.fetchUserConsumptions(this.getBaseContext(), maxStop, toTime);
				}
			}
			resultIntent.putExtra("param.consumption.show", 16);
			//Notify that a fetch is complete
			//Add the result code for these results
			if( result == 0 || result == 21 ) {
				resultIntent.putExtra("param.consumption.msg", result);
			}
			localBroadcastManager.sendBroadcast(resultIntent);
		} else if( intent.getAction().equals( "action.chreports.update")) {
			long fromTime = intent.getLongExtra("from", 0l);
			long toTime = intent.getLongExtra("to", 0l);
			if( fromTime == 0l || toTime == 0l || fromTime > toTime )
				return;
			android.support.v4.content.LocalBroadcastManager localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this.getBaseContext());
			Intent resultIntent = new Intent("action.chreports.show");
			resultIntent.putExtra("param.consumption.show", 15);
			//pass the fetch interval
			resultIntent.putExtra("from", fromTime);
			resultIntent.putExtra("to", toTime);
			localBroadcastManager.sendBroadcast(new Intent(resultIntent));
			//convert from millis to secs
			fromTime /= 1000;
			toTime /= 1000;
			ContentResolver cr = this.getApplicationContext().getContentResolver();
			//Return min and max of columns that are already present
			//which indicate the fetch range
			String[] projection = {"MIN(start_time)",
								   "MAX(start_time)"};
			String whereClause = "start_time BETWEEN " + fromTime + " AND " + toTime + " AND " + AppUtils.getUserIdQuery();
			Cursor usageCur = cr.query(TipContentProvider.CHARGER_REPORTS_URI, projection, whereClause, null, null);
			long minStart = 0l, maxStop = 0l;
			if( usageCur.getCount() > 0 ) {
				//move the cursor to the top row
				usageCur.moveToFirst();
				minStart = usageCur.getLong(0);
				maxStop = usageCur.getLong(1);
			}
			usageCur.close();
			int result;
			if( minStart == 0l || maxStop == 0l ) {
				result = TipChargeApi.fetchChargerHistory(this.getBaseContext(), fromTime, toTime);
			} else {
				//fetch the parts before and after the stored range
				result = TipChargeApi.fetchChargerHistory(this.getBaseContext(), fromTime, minStart);
				if( result == 1 ) {
					result = TipChargeApi.fetchChargerHistory(this.getBaseContext(), maxStop, toTime);
				}
			}
			resultIntent.putExtra("param.consumption.show", 16);
			//Notify that a fetch is complete
			//Add the result code for these results
			if( result == 0 || result == 21 ) {
				resultIntent.putExtra("param.consumption.msg", result);
			}
			localBroadcastManager.sendBroadcast(resultIntent);
		} 
	}
}
