/*
 * Receives the validated phone, email and language code from ChargerInfoEditDialog.
 */
package com.vg.tipcharge.ui.fragments;

public interface ChargerInfoListener {
	public void onChargerInfoSubmitted(String phone, String email, String langCode);
}
