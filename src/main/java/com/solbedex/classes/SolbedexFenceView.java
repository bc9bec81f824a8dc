/*
 * Carries a fence's name, type, radius and geometry items between Android components as a
 * Parcelable. writeToParcel() and the Parcel constructor must handle the fields in the same order.
 * A flag byte records whether the geometry list is null, so a null list comes back as null rather
 * than as an empty list.
 */
package com.solbedex.classes;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class SolbedexFenceView implements Parcelable {
	private String						mName;
	private String						mType;
	private float						mRadius;
	private List<SolbedexGeometryItem>	mGeometries;

	public SolbedexFenceView(String name, String type, float radius, List<SolbedexGeometryItem> geometries) {
		this.mName          = name;
		this.mType          = type;
		this.mRadius        = radius;
		this.mGeometries    = geometries;
	}

	protected SolbedexFenceView(Parcel in) {
		mName = in.readString();
		mType = in.readString();
		mRadius = in.readFloat();
		// The items are read with SolbedexGeometryItem's class loader so that readList can rebuild
		// them.
		if (in.readByte() == 0x01) {
			mGeometries = new ArrayList<>();
			in.readList(mGeometries, SolbedexGeometryItem.class.getClassLoader());
		} else {
			mGeometries = null;
		}
	}

	public String getName() {
		return mName;
	}

	public String getType() {
		return mType;
	}

	public float getRadius() {
		return mRadius;
	}

	public List<SolbedexGeometryItem> getGeometries() {
		return mGeometries;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written into the parcel.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mName);
		dest.writeString(mType);
		dest.writeFloat(mRadius);
		if (mGeometries == null) {
			dest.writeByte((byte) (0x00));
		} else {
			dest.writeByte((byte) (0x01));
			dest.writeList(mGeometries);
		}
	}

	@SuppressWarnings("unused")
	public static final Parcelable.Creator<SolbedexFenceView> CREATOR = new Parcelable.Creator<SolbedexFenceView>() {
		@Override
		public SolbedexFenceView createFromParcel(Parcel in) {
			return new SolbedexFenceView(in);
		}

		@Override
		public SolbedexFenceView[] newArray(int size) {
			return new SolbedexFenceView[size];
		}
	};

	@Override
	public String toString() {
		return "SolbedexFenceView{" +
				"mName='" + mName + '\'' +
				", mType='" + mType + '\'' +
				", mRadius=" + mRadius +
				", mGeometries=" + mGeometries +
				'}';
	}
}
