package com.vg.tipcharge.io;

/**
 * Coordinates are kept as strings. selected starts false for every instance.
 */
public final class ChargeInfo {
  public String id;
  public String label;
  public String latitude;
  public String longitude;
  public String status;
  
  public boolean selected = false;
}
