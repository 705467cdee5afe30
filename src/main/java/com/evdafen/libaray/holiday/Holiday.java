/*
 * A holiday row as a plain mutable object. It can be built from field values, read from a Cursor
 * whose columns follow QUERY_COLUMNS order, or restored from a Parcel. The Cursor constructor
 * reads by position, so QUERY_COLUMNS and the *_INDEX constants must stay in that same order.
 * writeToParcel and the Parcel constructor must write and read fields in one shared order. A
 * country equal to PRIVATE marks a user-defined holiday, and the three-argument constructor puts
 * that marker into country, language and itemid.
 */
package com.evdafen.libaray.holiday;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

/**
 * ダイヤ改正保持
 */
public class Holiday implements Parcelable {
	/** country to indicate private holiday */
	static final String PRIVATE = "private";

	/**
	 * Row _id. The value constructors leave it at 0; it is filled from the row when read from a
	 * Cursor, or copied in by HolidayMgr.updatePublicHolidays before an update by id.
	 */
	public int id;
	public boolean enabled;
	public String date;
	public String name;
	public String country;
	public String language;
	/**
	 * Key that HolidayMgr.updatePublicHolidays uses to pair each downloaded holiday with its
	 * stored row.
	 */
	public String itemid;

	public static class HolidayColumns implements BaseColumns {
		public static final String ENABLED = "enabled";
		public static final String DATE = "date";
		public static final String NAME = "name";
		public static final String COUNTRY = "country";
		public static final String LANGUAGE = "language";
		public static final String ITEMID = "itemid";

		/**
		 * The Cursor constructor and the *_INDEX constants assume this order: _id at 0 through
		 * itemid at 6.
		 */
		public static final String[] QUERY_COLUMNS = new String[] { _ID, ENABLED, DATE, NAME, COUNTRY, LANGUAGE, ITEMID };

		public static final int ID_INDEX = 0;
		public static final int ENABLED_INDEX = 1;
		public static final int DATE_INDEX = 2;
		public static final int NAME_INDEX = 3;
		public static final int COUNTRY_INDEX = 4;
		public static final int LANGUAGE_INDEX = 5;
		public static final int ITEMID_INDEX = 6;
		/**
		 * Dates are compared and sorted as text, which gives date order because HolidayMgr writes
		 * them as yyyy-MM-dd.
		 */
		public static final String DEFAULT_SORT_ORDER = DATE + " ASC";
		public static final String WHERE_ENABLED = ENABLED + "=1";
		/**
		 * These two clauses put the PRIVATE marker in quotes, so they read country='private' and
		 * country<>'private'.
		 */
		public static final String WHERE_PRIVATE = COUNTRY + "='" + PRIVATE + "'";
		public static final String WHERE_NOT_PRIVATE = COUNTRY + "<>'" + PRIVATE + "'";
	}
	public Holiday(boolean enabled, final String date, final String name) {
		this(enabled, date, name, PRIVATE, PRIVATE, PRIVATE);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		// The flag travels as an int. The Parcel constructor turns it back into a boolean by
		// testing for 1.
		dest.writeInt(enabled ? 1 : 0);
		dest.writeString(date);
		dest.writeString(name);
		dest.writeString(country);
		dest.writeString(language);
		dest.writeString(itemid);
	}
	@Override
	public int describeContents() {
		return 0;
	}
	public Holiday(Cursor cursor) {
		int idx = 0;
		id = cursor.getInt(idx++);
		// Any stored value other than 1, including 0 or null read as 0, comes back as disabled.
		enabled = cursor.getInt(idx++) == 1 ? true : false;
		date = cursor.getString(idx++);
		name = cursor.getString(idx++);
		country = cursor.getString(idx++);
		language = cursor.getString(idx++);
		itemid = cursor.getString(idx++);
	}
	public Holiday(Parcel in) {
		id = in.readInt();
		enabled = in.readInt() == 1 ? true : false;
		date = in.readString();
		name = in.readString();
		country = in.readString();
		language = in.readString();
		itemid = in.readString();
	}
	public Holiday(boolean enabled, final String date, final String name, final String country, final String language, final String itemid) {
		this.enabled = enabled;
		this.date = date;
		this.name = name;
		this.country = country;
		this.language = language;
		this.itemid = itemid;
	}
	/**
	 * @return true if ths holiday is private
	 */
	public boolean isPrivate() {
		// PRIVATE.equals accepts a null country, and such a row counts as not private.
		return PRIVATE.equals(country);
	}
	public static final Parcelable.Creator<Holiday> CREATOR =
			new Parcelable.Creator<Holiday>() {
		@Override
		public Holiday createFromParcel(Parcel in) {
			return new Holiday(in);
		}

		@Override
		public Holiday[] newArray(int size) {
			return new Holiday[size];
		}
	};
}
