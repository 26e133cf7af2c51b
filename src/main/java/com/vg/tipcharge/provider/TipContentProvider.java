/*
 * Content provider over the charge database that maps a fixed set of URIs onto the usage_report,
 * charger_report, user and charger tables. URI_MATCHER resolves each request into a numeric code,
 * which picks a table, a join, an id filter or a grouping. Writes notify observers of the request
 * URI, and query cursors watch that same URI, so open cursors learn of changes. Full and grouped
 * URIs can only be queried, users can only be inserted and queried, and applyBatch runs a list of
 * operations inside one database transaction.
 */
package com.vg.tipcharge.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.vg.tipcharge.database.ChargeDatabaseHelper;

import java.util.ArrayList;

public class TipContentProvider extends ContentProvider {
	/**
	 * Only delete accepts the bare authority URI, which it uses to clear the report and charger
	 * tables. The matcher finds no code for it, so query, insert and update throw.
	 */
	public final static Uri CONTENT_URI = Uri.parse("content://com.vg.tipcharge.provider");
	public final static Uri USAGE_REPORTS_URI = Uri.parse("content://com.vg.tipcharge.provider/usage_reports");
	public final static Uri USAGE_REPORTS_FULL_URI = Uri.parse("content://com.vg.tipcharge.provider/usage_reports_full");
	public final static Uri CHARGER_REPORTS_URI = Uri.parse("content://com.vg.tipcharge.provider/charger_reports");
	public final static Uri CHARGER_REPORTS_FULL_URI = Uri.parse("content://com.vg.tipcharge.provider/charger_reports_full");
	public final static Uri USERS_URI = Uri.parse("content://com.vg.tipcharge.provider/users");
	public final static Uri CHARGERS_URI = Uri.parse("content://com.vg.tipcharge.provider/chargers");
	
	// database helper instance
	private ChargeDatabaseHelper dbHelper;
	// URI matcher
	private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		// Codes are grouped by table: 1xx is usage_report, 2xx is charger_report, 3xx is user and
		// 4xx is charger. '#' matches a digits-only segment and '*' matches any single segment.
		URI_MATCHER.addURI("com.vg.tipcharge.provider", "usage_reports", 101);
		URI_MATCHER.addURI("com.vg.tipcharge.provider", "usage_reports/#", 103);
		URI_MATCHER.addURI("com.vg.tipcharge.provider", "usage_reports_full", 102);
		
		URI_MATCHER.addURI("com.vg.tipcharge.provider", "charger_reports", 201);
		// Because '#' is registered before '*', charger_reports/5 reaches 204 as an id, while
		// charger_reports/total_grouped reaches 205 as a grouping name.
		URI_MATCHER.addURI("com.vg.tipcharge.provider", "charger_reports/#", 204);
		URI_MATCHER.addURI("com.vg.tipcharge.provider", "charger_reports/*", 205);
		URI_MATCHER.addURI("com.vg.tipcharge.provider", "charger_reports_full", 202);
		URI_MATCHER.addURI("com.vg.tipcharge.provider", "charger_reports_full/*", 203);
		
		URI_MATCHER.addURI("com.vg.tipcharge.provider", "users", 301);
		
		URI_MATCHER.addURI("com.vg.tipcharge.provider", "chargers", 401);
		URI_MATCHER.addURI("com.vg.tipcharge.provider", "chargers/#", 402);
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int result;
		
		// equals needs the exact authority URI, so any path, even a trailing slash, sends the
		// request to the matcher instead.
		if (CONTENT_URI.equals(uri)) {	// clear reports and chargers
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.delete("charger_report", null, null);
			db.delete("usage_report", null, null);
			db.delete("charger", null, null);
			
			getContext().getContentResolver().notifyChange(uri, null, false);
			
			// Reports 1 no matter how many rows the three deletes removed, because their counts
			// are discarded.
			result = 1;
		} else {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			
			switch (URI_MATCHER.match(uri)) {
			case 101: // USAGE_REPORTS_URI
				result = db.delete("usage_report", selection, selectionArgs);
				break;
			case 103: // USAGE_REPORTS_URI + id
				// The path id is ANDed with any caller selection. For example, usage_reports/7
				// with selection x=? deletes where _id=7 and x=?, and selectionArgs bind only the
				// placeholders in the selection.
				String id = uri.getLastPathSegment();
				if (TextUtils.isEmpty(selection)) {
					result = db.delete("usage_report", "_id=" + id, null);
				} else {
					result = db.delete("usage_report", "_id=" + id + " and " + selection, selectionArgs);
				}
				break;
			case 201: // CHARGER_REPORTS_URI
				result = db.delete("charger_report", selection, selectionArgs);
				break;
			case 204: // CHARGER_REPORTS_URI + id
				id = uri.getLastPathSegment();
				if (TextUtils.isEmpty(selection)) {
					result = db.delete("charger_report", "_id=" + id, null);
				} else {
					result = db.delete("charger_report", "_id=" + id + " and " + selection, selectionArgs);
				}
				break;
			case 401: // CHARGERS_URI
				result = db.delete("charger", selection, selectionArgs);
				break;
			case 402: // CHARGERS_URI + id
				id = uri.getLastPathSegment();
				// Charger rows are addressed by charger_id, not _id, in every id path of this
				// provider.
				if (TextUtils.isEmpty(selection)) {
					result = db.delete("charger", "charger_id=" + id, null);
				} else {
					result = db.delete("charger", "charger_id=" + id + " and " + selection, selectionArgs);
				}
				break;
			default:
				throw new IllegalArgumentException("Unknown uri: " + uri);
			}
			
			getContext().getContentResolver().notifyChange(uri, null);
		}
		
		return result;
	}

	/**
	 * Returns null for every URI, so no MIME type is reported.
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id;
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// insert based on uri type
		switch (URI_MATCHER.match(uri)) {
		// CONFLICT_REPLACE removes any row that clashes on a unique constraint and then inserts
		// the new one. The call returns the new row id, or -1 on failure.
		case 101: // USAGE_REPORTS_URI
			id = db.insertWithOnConflict("usage_report", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			break;
		case 201: // CHARGER_REPORTS_URI
			id = db.insertWithOnConflict("charger_report", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			break;
		case 301: // USERS_URI
			id = db.insertWithOnConflict("user", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			break;
		case 401: // CHARGERS_URI
			// Chargers use CONFLICT_IGNORE and fall back to an update keyed by charger_id, so an
			// existing charger keeps its row and takes the new values.
			id = db.insertWithOnConflict("charger", null, values, SQLiteDatabase.CONFLICT_IGNORE);
			if (id == -1) {
				String chargerId = values.getAsString("charger_id");
				// bind the id instead of concatenating it into the clause; a null id matches no row
				id = chargerId == null ? 0 : db.update("charger", values,
						"charger_id=?", new String[] { chargerId });
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown uri: " + uri);
		}
		
		// notify observers
		getContext().getContentResolver().notifyChange(uri, null);
		
		// The result URI is the request URI plus '/' and id, so row id 12 gives
		// .../usage_reports/12.
		return Uri.parse(uri + "/" + id);
	}

	@Override
	public boolean onCreate() {
		// dbHelper is set only here, and every other method dereferences it.
		dbHelper = new ChargeDatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// prepare
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		// groupBy stays null, meaning no GROUP BY, except for the grouped paths below.
		String groupBy = null;
		
		// choose table to query
		switch (URI_MATCHER.match(uri)) {
		case 101: // USAGE_REPORTS_URI
			queryBuilder.setTables("usage_report");
			break;
		case 102: // USAGE_REPORTS_FULL_URI
			// Full URIs inner-join the charger table on charger_id, so a report with no matching
			// charger row is left out.
			queryBuilder.setTables("usage_report inner join charger on (usage_report.charger_id=charger.charger_id)");
			break;
		case 103: // USAGE_REPORTS_URI + id
			queryBuilder.setTables("usage_report");
			// appendWhere adds the id filter, and the builder combines it with the caller's
			// selection using AND.
			queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
			break;
		case 201: // CHARGER_REPORTS_URI
			queryBuilder.setTables("charger_report");
			break;
		case 202: // CHARGER_REPORTS_FULL_URI
			queryBuilder.setTables("charger_report inner join charger on (charger_report.charger_id=charger.charger_id)");
			break;
		case 203: // CHARGER_REPORTS_FULL_URI + grouping
			queryBuilder.setTables("charger_report inner join charger on (charger_report.charger_id=charger.charger_id)");
			String grouping = uri.getLastPathSegment();
			// Any other grouping segment still returns the join, only ungrouped.
			if (grouping.equals("chargers_grouped")) {
				// prepare special case for charger reports, when grouped by name
				groupBy = "name";
			}
			break;
		case 204: // CHARGER_REPORTS_URI + id
			queryBuilder.setTables("charger_report");
			queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
			break;
		case 205: // CHARGER_REPORTS_URI + grouping
			queryBuilder.setTables("charger_report");
			String last_segment = uri.getLastPathSegment();
			// sockets_grouped groups by socket_number and then currency, total_grouped groups by
			// currency alone, and any other name leaves the rows ungrouped.
			if (last_segment.equals("sockets_grouped")) {
				groupBy = "socket_number, currency"; // prepare special case for grouped results
			} else if (last_segment.equals("total_grouped")) {
				// grouping is only necessary by currency
				groupBy = "currency";
			}
			break;
		case 301: // USERS_URI
			queryBuilder.setTables("user");
			break;
		case 401: // CHARGERS_URI
			queryBuilder.setTables("charger"); // chargers
			break;
		case 402: // CHARGERS_URI + id
			queryBuilder.setTables("charger");
			queryBuilder.appendWhere("charger_id=" + uri.getLastPathSegment());
			break;
		default:
			throw new IllegalArgumentException("Unknown uri: " + uri);
		}
		
		// perform query
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Projection, selection and sortOrder pass straight through from the caller. Only groupBy
		// is set here, and having is always null.
		Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, groupBy, null, sortOrder);
		
		// notify on any changes
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		// Update mirrors delete: id paths AND the path id with any caller selection, and the count
		// of changed rows is returned.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		int result;
		// choose table to update
		switch (URI_MATCHER.match(uri)) {
		case 101: // USAGE_REPORTS_URI
			result = db.update("usage_report", values, selection, selectionArgs);
			break;
		case 103: // USAGE_REPORTS_URI + id
			String id = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				result = db.update("usage_report", values, "_id=" + id, null);
			} else {
				result = db.update("usage_report", values, "_id=" + id + " and " + selection, selectionArgs);
			}
			break;
		case 201: // CHARGER_REPORTS_URI
			result = db.update("charger_report", values, selection, selectionArgs);
			break;
		case 204: // CHARGER_REPORTS_URI + id
			id = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				result = db.update("charger_report", values, "_id=" + id, null);
			} else {
				result = db.update("charger_report", values, "_id=" + id + " and " + selection, selectionArgs);
			}
			break;
		case 401: // CHARGERS_URI
			result = db.update("charger", values, selection, selectionArgs);
			break;
		case 402: // CHARGERS_URI + id
			id = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				result = db.update("charger", values, "charger_id=" + id, null);
			} else {
				result = db.update("charger", values, "charger_id=" + id + " and " + selection, selectionArgs);
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown uri: " + uri);
		}
		
		// notify on changes
		getContext().getContentResolver().notifyChange(uri, null);
		
		return result;
	}

	@Override
	public ContentProviderResult[] applyBatch(
			ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		// open database in transaction mode
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Each operation is applied through this provider's own insert, update or delete. Those
		// methods fetch the database from the same helper, and so run inside this transaction.
		db.beginTransaction();
		try {
			final int len = operations.size();
			final ContentProviderResult[] results = new ContentProviderResult[len];
			
			for (int i = 0; i < len; i++) {
				// Passing results lets an operation take values from earlier ones through back
				// references, and each result fills slot i.
				results[i] = operations.get(i).apply(this, results, i);
			}
			
			// If any operation throws, this line is skipped, and endTransaction then rolls back
			// every change made in the batch.
			db.setTransactionSuccessful();
			
			return results;
		} finally {
			db.endTransaction();
		}
	}
}
