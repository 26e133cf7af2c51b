package com.vg.tipcharge.io;

import android.os.Bundle;
import android.os.SystemClock;

/**
 * This class represents the current user's login. It is a singleton that holds
 * the app's authorization ticket to the tipcharge server.
 */
public final class LoginSession {

	// An instance of this.
	private static LoginSession instance = null;

	// If there is someone logged in.
	private boolean loggedIn;

	// Username.
	private String userName;

	// Password.
	private String password;

	// The server-side DB identifier of the user.
	private long dbId;

	/**
	 * The ticket that holds the authority that the logged user has to
	 * communicate with the the tipcharge server.
	 */
	private String ticket;

	/**
	 * The point in time (elapsed realtime) when this ticket expires.
	 */
	private long expiry;

	/**
	 * A new session starts logged out with dbId -1. Expiry is left at 0, so isExpired() reports
	 * true until setLogin runs.
	 */
	private LoginSession() {
		this.loggedIn = false;
		this.dbId = -1L;
	}

	/**
	 * Returns an instance of this singleton or a brand new instance if none
	 * exists yet.
	 * 
	 * @return An instance of this.
	 */
	public synchronized static LoginSession getInstance() {
		// The check and the creation both happen under the class lock, so concurrent callers all
		// get the same instance.
		if (LoginSession.instance == null)
			LoginSession.instance = new LoginSession();
		return LoginSession.instance;
	}

	/**
	 * Saves this instance as a set of properties on a bundle so that it can be
	 * recovered later with {@link #restoreFromBundle(Bundle)}. Does nothing if
	 * there is no instance.
	 */
	public static void saveToBundle(Bundle bundle) {
		if (instance != null) {
			// This locks on the same monitor the setters use, so the six values are written as one
			// consistent snapshot.
			synchronized (instance) {
				// These keys must match the ones read in restoreFromBundle.
				bundle.putBoolean("tc.login.logged", instance.loggedIn);
				bundle.putString("tc.login.name", instance.userName);
				bundle.putString("tc.login.pass", instance.password);
				bundle.putLong("tc.login.dbid", instance.dbId);
				bundle.putString("tc.login.ticket", instance.ticket);
				bundle.putLong("tc.login.expiry", instance.expiry);
			}
		}
	}

	/**
	 * Clears the instance.
	 */
	public synchronized static void clearInstance() {
		if (instance != null)
			instance = null;
	}

	/**
	 * Restores an instance from a bundle unless the bundle is null or an
	 * instance already exists.
	 * 
	 * @see #saveToBundle(Bundle)
	 */
	public static void restoreFromBundle(Bundle bundle) {
		if (bundle == null)
			return;
		// An existing instance takes precedence, and the saved state is ignored.
		if (instance != null)
			return;
		// Bundle getters return false, null or 0 for missing keys. A bundle without these entries
		// therefore restores a logged-out session with dbId 0, not -1.
		instance = new LoginSession();
		synchronized (instance) {
			instance.loggedIn = bundle.getBoolean("tc.login.logged");
			instance.userName = bundle.getString("tc.login.name");
			instance.password = bundle.getString("tc.login.pass");
			instance.dbId = bundle.getLong("tc.login.dbid");
			instance.ticket = bundle.getString("tc.login.ticket");
			instance.expiry = bundle.getLong("tc.login.expiry");
		}
	}

	/**
	 * Sets a new password for this session.
	 * 
	 * @param passwd
	 *            A new password.
	 */
	public final void setPassword(String passwd) {
		synchronized (this) {
			this.password = passwd;
		}
	}

	/**
	 * Sets authorization data that this session relies on to communicate with
	 * the tipcharge server.
	 * 
	 * @param userName
	 *            Login user name.
	 * @param password
	 *            Login password.
	 * @param id
	 *            User ID to use with the DB.
	 * @param ticket
	 *            Authorization bearer ticket.
	 * @param expiryPeriod
	 *            The maximum time in seconds that the indicated ticket is
	 *            expected to be valid. This method applies a guard time so the
	 *            actual session ticket should be considered be expired a little
	 *            before.
	 */
	public final void setLogin(String userName, String password, long id, String ticket, int expiryPeriod) {
		synchronized (this) {
			this.userName = userName;
			this.password = password;
			this.dbId = id;
			this.ticket = ticket;
			// A 120 second guard is subtracted before converting to milliseconds. For example, an
			// expiryPeriod of 3600 gives an expiry 3,480,000 ms from now. The product is int
			// arithmetic, so expiryPeriod must stay below about 2,147,603. Any period of 120 or
			// less yields an expiry that has already passed.
			this.expiry = SystemClock.elapsedRealtime() + (expiryPeriod - 120) * 1000;
			this.loggedIn = true;
		}
	}

	/**
	 * Returns a flag indicating if a user is logged into the system (and thus
	 * has a ticket to communicate with the tipcharge server).
	 * 
	 * @return True if a user is logged into the system and false otherwise.
	 */
	public final boolean isLoggedIn() {
		synchronized (this) {
			return this.loggedIn;
		}
	}

	/**
	 * Expire this session by resetting its expiry time.
	 */
	public final void expire() {
		synchronized (this) {
			// Zero is never later than an elapsed-realtime reading, so isExpired() returns true
			// afterwards. The loggedIn flag and the ticket are left unchanged.
			this.expiry = 0L;
		}
	}

	/**
	 * Returns the currently logged user name.
	 * 
	 * @return The currently logged user name.
	 */
	public final String getUserName() {
		return this.userName;
	}

	/**
	 * Returns the currently logged user's password.
	 * 
	 * @return The currently logged user's password.
	 */
	public final String getPassword() {
		return this.password;
	}

	/**
	 * Returns the current ticket for communicating with the tipcharge server.
	 * 
	 * @return The current ticket to be used to communicate with the tipcharge
	 *         server.
	 */
	public final String getTicket() {
		return this.ticket;
	}

	/**
	 * Returns the server database ID that identifies the currently logged user.
	 * 
	 * @return Returns the server database ID that identifies the currently
	 *         logged user.
	 */
	public final long getDbId() {
		return this.dbId;
	}

	/**
	 * Returns a flag indicating if the current login ticket has expired.
	 * 
	 * @return True if the login ticket has expired and false otherwise.
	 */
	public final boolean isExpired() {
		// This uses the elapsed-realtime clock, so wall-clock changes do not affect expiry. The
		// comparison is strict, so a ticket still counts as valid at exactly its expiry time.
		return SystemClock.elapsedRealtime() > this.expiry;
	}

}
