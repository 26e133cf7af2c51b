/*
 * Keeps one process-wide cache with four independent slots (a map, an item list, a profile bundle
 * and a config bundle), each read and written under its own lock, so a caller of one slot never
 * waits on a caller of another. The locks cover only the swap of a stored reference: getters hand
 * back the object itself, not a copy. After clearInstance, the next getInstance builds a fresh
 * cache whose four slots all start null.
 */
package com.vg.tipcharge.io;

import android.os.Bundle;

import java.util.HashMap;
import java.util.List;

/**
 * Impermanent storage for singleton data that synchronizes access to each of
 * its elements.
 */
public final class DataCache {

	private static DataCache instance = null;

	private HashMap map;

	private List itemList;

	private Bundle profileBundle;

	private Bundle configBundle;

	private final Object mapLock = new Object();

	private final Object profileLock = new Object();

	private final Object configLock = new Object();
	
	private final Object listLock = new Object();

	private DataCache() {}

	/**
	 * Synchronized on the class, so two threads calling at once cannot each create their own
	 * instance.
	 */
	public static synchronized DataCache getInstance() {
		if (DataCache.instance == null)
			DataCache.instance = new DataCache();
		return DataCache.instance;
	}

	/**
	 * Clears the current singleton instance.
	 */
	public static synchronized void clearInstance() {
		// Callers already holding the old instance keep using it; only later getInstance calls see
		// a new, empty cache.
		if (DataCache.instance != null)
			DataCache.instance = null;
	}

	public final void setProfileBundle(Bundle profile) {
		synchronized (profileLock) {
			this.profileBundle = profile;
		}
	}

	public final void setMap(HashMap map) {
		synchronized (mapLock) {
			this.map = map;
		}
	}

	public final void setItemList(List items) {
            synchronized (listLock) {
                this.itemList = items;
            }
        }
	
	public final void setConfigBundle(Bundle config) {
		synchronized (configLock) {
			this.configBundle = config;
		}
	}

	/**
	 * Returns the stored map itself, so changes made to it by a caller are not guarded by mapLock.
	 */
	public final HashMap getMap() {
		synchronized (mapLock) {
			return this.map;
		}
	}

	public final Bundle getProfileBundle() {
		synchronized (profileLock) {
			return this.profileBundle;
		}
	}

	public final Bundle getConfigBundle() {
		synchronized (configLock) {
			return this.configBundle;
		}
	}
        

	public final List getItemList() {
            synchronized (listLock) {
                return this.itemList;
            }
        }
	
}
