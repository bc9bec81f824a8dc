/*
 * Holds one indexed list of Location points from a fence's geometry and can be passed as a
 * Parcelable. writeToParcel and the Parcel constructor must keep the same order, the int index and
 * then the typed list, because a parcel is read back in the order it was written.
 */
package com.solbedex.classes;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * One part of a fence's shape, for drawing: its index in the geometry and its points.
 */
public class SolbedexGeometryItem implements Parcelable {
	private final int                 mIndex;
	private final ArrayList<Location> mPoints;

	public SolbedexGeometryItem(int index, ArrayList<Location> points) {
		this.mIndex  = index;
		this.mPoints = points;
	}

	protected SolbedexGeometryItem(Parcel in) {
		mIndex  = in.readInt();
		// Location.CREATOR rebuilds each element of the list that writeTypedList wrote.
		mPoints = in.createTypedArrayList(Location.CREATOR);
	}

	public int getIndex() {
		return mIndex;
	}

	public ArrayList<Location> getPoints() {
		return mPoints;
	}

	@Override
	public int describeContents() {
		// Zero means no file descriptors are carried.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mIndex);
		dest.writeTypedList(mPoints);
	}

	/**
	 * Required by Parcelable; Android looks it up by the name CREATOR to rebuild items and arrays.
	 */
	public static final Parcelable.Creator<SolbedexGeometryItem> CREATOR = new Parcelable.Creator<SolbedexGeometryItem>() {
		@Override
		public SolbedexGeometryItem createFromParcel(Parcel in) {
			return new SolbedexGeometryItem(in);
		}

		@Override
		public SolbedexGeometryItem[] newArray(int size) {
			return new SolbedexGeometryItem[size];
		}
	};

	@Override
	public String toString() {
		return "SolbedexGeometryItem{mIndex=" + mIndex + ", mPoints=" + mPoints + '}';
	}
}
