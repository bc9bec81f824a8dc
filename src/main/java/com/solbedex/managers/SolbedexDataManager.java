/*
 * Holds the SDK's shared runtime state in one lazily created instance. That state covers the
 * locations, the fences and their views, the beacons last published by the scan, the nearest
 * distance, and the inside and scanning flags. One part of the SDK writes a value through a setter
 * and another reads it back. Setters store the reference they are given and getters return it as
 * stored, with no copying.
 */
package com.solbedex.managers;

import android.location.Location;

import com.solbedex.classes.SolbedexBeacon;
import com.solbedex.classes.SolbedexFence;
import com.solbedex.classes.SolbedexFenceView;

import java.util.ArrayList;

/**
 * Process-wide, in-memory state shared by the SDK's parts: the locations, the fences and their
 * views, the beacons seen, and the last distance and inside state.
 */
public class SolbedexDataManager {
	/**
	 * Created on the first call to getInstance and kept for the life of the process.
	 */
	private static SolbedexDataManager mInstance;

	private Location                     mInitLocation;
	private Location                     mCurrentLocation;
	private Location                     mPreviousLocation;
	private SolbedexFence[]              mFences;
	private ArrayList<SolbedexFenceView> mFenceViews;
	/**
	 * Starts as an empty list, so getBeacons returns a list before any scan runs.
	 * SolbedexBeaconManager replaces it with a copy every period and with an empty list when
	 * destroyed.
	 */
	private ArrayList<SolbedexBeacon>    mBeacons = new ArrayList<>();
	/**
	 * Kept as a String, the same type that newDistance hands to the app's service.
	 */
	private String                       mMinDistance;
	private boolean                      mInside;
	private boolean                      mScanning;

	/**
	 * Synchronized so that two threads making the first call cannot create two instances.
	 */
	public static synchronized SolbedexDataManager getInstance() {
		if (mInstance == null) {
			mInstance = new SolbedexDataManager();
		}
		return mInstance;
	}

	public Location getInitLocation() {
		return mInitLocation;
	}

	public void setInitLocation(Location location) {
		mInitLocation = location;
	}

	public Location getCurrentLocation() {
		return mCurrentLocation;
	}

	public void setCurrentLocation(Location location) {
		mCurrentLocation = location;
	}

	public Location getPreviousLocation() {
		return mPreviousLocation;
	}

	public void setPreviousLocation(Location location) {
		mPreviousLocation = location;
	}

	public SolbedexFence[] getFences() {
		return mFences;
	}

	public void setFences(SolbedexFence[] fences) {
		mFences = fences;
	}

	public ArrayList<SolbedexFenceView> getFenceViews() {
		return mFenceViews;
	}

	public void setFenceViews(ArrayList<SolbedexFenceView> fenceViews) {
		mFenceViews = fenceViews;
	}

	public ArrayList<SolbedexBeacon> getBeacons() {
		return mBeacons;
	}

	public void setBeacons(ArrayList<SolbedexBeacon> beacons) {
		mBeacons = beacons;
	}

	public String getMinDistance() {
		return mMinDistance;
	}

	public void setMinDistance(String distance) {
		mMinDistance = distance;
	}

	public boolean getInside() {
		return mInside;
	}

	public void setInside(boolean inside) {
		mInside = inside;
	}

	public boolean getScanning() {
		return mScanning;
	}

	public void setScanning(boolean scanning) {
		mScanning = scanning;
	}
}
