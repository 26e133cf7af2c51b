package com.vg.tipcharge.io;

/**
 * The names and the web address are kept as strings. isBusiness starts false for every instance.
 */
public final class OwnerInfo {
  public String company;
  public String firstName;
  public String middleName;
  public String lastName;
  public String website;
  
  public boolean isBusiness = false;
}
