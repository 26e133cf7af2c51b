/*
 * Creates and versions the local SQLite store through SQLiteOpenHelper. onCreate builds four
 * tables (users, charger stations, usage reports and charger reports) when the database file does
 * not exist, and onUpgrade runs when the stored version is below DATABASE_VERSION. Both report
 * tables tie each row to a user and a charger by foreign keys. They also reject a second row with
 * the same charger, socket, start and stop times. Upgrading drops and recreates every table, so
 * all stored rows are lost.
 */
package com.vg.tipcharge.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class ChargeDatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME="tipcharge.db";
	/**
	 * Raising this number makes an existing database go through onUpgrade the next time it is
	 * opened, which wipes all data.
	 */
	private static final int DATABASE_VERSION=2;
	
	public ChargeDatabaseHelper(Context context){
		// A null cursor factory makes queries return the default cursor type.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		//create all tables and define columns
		String userTable="create table user("+
				"user_id integer primary key, "+
				"user_name text not null, "+
				" unique (user_name));";
		// user_id as integer primary key aliases the rowid; inserting a second user with the same
		// name fails the unique constraint.
		db.execSQL(userTable);

		//charger station info
		String chargerTable="create table charger("+
				"_id integer primary key autoincrement, "+
				"charger_id integer not null, "+
				"charger_code text not null, "+
				"name text not null, "+
				"address text not null, "+
				"unique (charger_id));";
		// _id is the autoincrement row key, while charger_id is the unique key that the report
		// tables refer to.
		db.execSQL(chargerTable);
		
		String usageTable="create table usage_report("+
				"_id integer primary key autoincrement, "+
				"charger_id integer not null, "+
				"socket_id integer not null, "+
				"kwh numeric not null, "+
				"start_time integer not null, "+
				"stop_time integer not null, "+
				"profile text not null, "+
				"rating integer, "+
				"cost numeric not null, "+
				"currency text not null, "+
				"timestamp integer not null, "+
				"user_id integer not null, "+
				"unique (charger_id, socket_id, start_time, stop_time), "+
				"foreign key(user_id) references user(user_id),"+
				"foreign key(charger_id) references charger(charger_id)"+
				");";
		// Times are stored as integers, and rating is the only column besides the key that may be
		// null.
		db.execSQL(usageTable);

		//create table for charger_report
		String reportTable="create table charger_report("+
				"_id integer primary key autoincrement, "+
				"charger_id integer not null, "+
				"socket_id integer not null, "+
				"socket_number"+" integer not null, "+
				"socket_kwh numeric not null, "+
				"start_time integer not null, "+
				"stop_time integer not null, "+
				"cost numeric not null, "+
				"currency text not null, "+
				"timestamp integer not null, "+
				"user_id integer not null, "+
				"unique (charger_id, socket_id, start_time, stop_time), "+
				"foreign key(user_id) references user(user_id),"+
				"foreign key(charger_id) references charger(charger_id)"+
				");";
		// Same uniqueness rule and foreign keys as usage_report, but with per-socket number and
		// kWh columns and no profile or rating.
		db.execSQL(reportTable);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop-and-recreate ignores oldVersion and newVersion, so every upgrade path ends with
		// empty tables matching the onCreate schema.
		db.execSQL("DROP TABLE IF EXISTS user");
		String userTable="create table user("+
				"user_id integer primary key, "+
				"user_name text not null, "+
				" unique (user_name));";
		db.execSQL(userTable);

		db.execSQL("DROP TABLE IF EXISTS charger");
		String chargerTable="create table charger("+
				"_id integer primary key autoincrement, "+
				"charger_id integer not null, "+
				"charger_code text not null, "+
				"name text not null, "+
				"address text not null, "+
				"unique (charger_id));";
		db.execSQL(chargerTable);
		
		db.execSQL("DROP TABLE IF EXISTS usage_report");
		String usageTable="create table usage_report("+
				"_id integer primary key autoincrement, "+
				"charger_id integer not null, "+
				"socket_id integer not null, "+
				"kwh numeric not null, "+
				"start_time integer not null, "+
				"stop_time integer not null, "+
				"profile text not null, "+
				"rating integer, "+
				"cost numeric not null, "+
				"currency text not null, "+
				"timestamp integer not null, "+
				"user_id integer not null, "+
				"unique (charger_id, socket_id, start_time, stop_time), "+
				"foreign key(user_id) references user(user_id),"+
				"foreign key(charger_id) references charger(charger_id)"+
				");";
		db.execSQL(usageTable);
		
		// Each table is dropped with IF EXISTS, so the upgrade also works when a table was never
		// created.
		db.execSQL("DROP TABLE IF EXISTS charger_report");
		String reportTable="create table charger_report("+
				"_id integer primary key autoincrement, "+
				"charger_id integer not null, "+
				"socket_id integer not null, "+
				"socket_number"+" integer not null, "+
				"socket_kwh numeric not null, "+
				"start_time integer not null, "+
				"stop_time integer not null, "+
				"cost numeric not null, "+
				"currency text not null, "+
				"timestamp integer not null, "+
				"user_id integer not null, "+
				"unique (charger_id, socket_id, start_time, stop_time), "+
				"foreign key(user_id) references user(user_id),"+
				"foreign key(charger_id) references charger(charger_id)"+
				");";
		db.execSQL(reportTable);
	}

}
