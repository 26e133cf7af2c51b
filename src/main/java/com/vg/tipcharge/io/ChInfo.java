package com.vg.tipcharge.io;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Details of one post or station as PlaceFetcher.fetchInfo reads them. Strings start empty, status
 * is 1, 2 or 9, and the plug and owner lists start empty.
 */
public final class ChInfo {
	public String name = "";
	public String image = "";
	public String street = "";
	public String house = "";
	public String zipcode = "";
	public String city = "";
	public String country = "";
	public int status;
	public boolean fastCharge;
	public String coordinates = "";
	public String price = "";
	public boolean acceptsCard;
	public boolean acceptsRfid;
	public boolean isFree;
	public boolean acceptsSms;
	public final List<PlugInfo> plugs = new ArrayList<PlugInfo>();
	public final List<OwnerInfo> owners = new ArrayList<OwnerInfo>();

	/**
	 * One plug: mode 1-4, current 0 (AC) or 1 (DC), voltage 230/400, amperage 10/16/32; an
	 * unknown value stays at its default (current -1, the others 0).
	 */
	public static final class PlugInfo implements Parcelable {
		public static final Parcelable.Creator CREATOR = new PlugInfoCreator();

		public int mode;
		public int current = -1;
		public int voltage;
		public int amperage;

		public PlugInfo() {
		}

		PlugInfo(Parcel source) {
			mode = source.readInt();
			current = source.readInt();
			voltage = source.readInt();
			amperage = source.readInt();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(mode);
			dest.writeInt(current);
			dest.writeInt(voltage);
			dest.writeInt(amperage);
		}
	}
}
