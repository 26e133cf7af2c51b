package com.vg.tipcharge.io;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Object factory used by the Android API.
 */
final class PlugInfoCreator implements Parcelable.Creator {
  
  /**
   * @see Parcelable.Creator#createFromParcel(android.os.Parcel)
   */
  @Override
  public final Object createFromParcel(Parcel source) {
    // Reads fields in the order the PlugInfo parcel constructor defines.
    return new ChInfo.PlugInfo(source);
  }
  
  /**
   * @see Parcelable.Creator#newArray(int)
   */
  @Override
  public final Object[] newArray(int size) {
    // Returns a typed PlugInfo array, so callers can cast it to PlugInfo[].
    return new ChInfo.PlugInfo[size];
  }
  
}
