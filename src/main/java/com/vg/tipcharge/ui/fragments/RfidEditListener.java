package com.vg.tipcharge.ui.fragments;

/**
 * The RFID edit callback interface.
 * 
 */
public interface RfidEditListener {

  /**
   * Gets the trimmed PIN of at least four characters and the card id from the cached entry.
   */
  void saveRfid(String pin, String rfidId);
}
