/*
 * Configures and controls a background geofence service through static entry points. A Builder
 * fills a fresh SolbeDex with optional properties and stores the application context in a shared
 * static field. build() then copies each property that reports a change into the
 * SolbedexSettingsManager singleton, and only the first build() call in a process does this.
 * start() and stop() enqueue or cancel SolbedexService through WorkManager under the unique name
 * solbedex_worker. The other static methods write settings or send broadcasts, and every method
 * that needs the context does nothing until a Builder has been constructed.
 */
package com.solbedex;

import android.content.Context;
import android.content.Intent;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.solbedex.callbacks.SolbedexServiceCallback;
import com.solbedex.managers.SolbedexSettingsManager;
import com.solbedex.services.SolbedexService;

import java.util.Map;

public class SolbeDex {
	/**
	 * Public string keys for callers; nothing in this class reads them.
	 */
	public final static String SolbedexEventEnter        	= "SolbedexEventEnter";
	public final static String SolbedexEventDwell        	= "SolbedexEventDwell";
	public final static String SolbedexEventExit         	= "SolbedexEventExit";
	public final static String SolbedexEventCross        	= "SolbedexEventCross";

	public final static String SolbedexActionData        	= "SolbedexActionData";
	public final static String SolbedexActionBasic       	= "SolbedexActionBasic";

	public final static String SolbedexLocationName      	= "SolbedexLocationName";
	public final static String SolbedexActionDataContent 	= "SolbedexActionDataContent";
	public final static String SolbedexActionBasicContent 	= "SolbedexActionBasicContent";

	// instance id set before build() is applied when building
	private static String       mInstanceId = "";
	/**
	 * Shared by every static method. It stays null until a Builder is constructed, and each later
	 * Builder overwrites it.
	 */
	private static Context      mContext    = null;
	/**
	 * Set by the first build() whether or not a context was available, so later build() calls
	 * store nothing.
	 */
	private static boolean      mCreated    = false;

	private SolbeDexProperty<String>                     mAppKey;
	private SolbeDexProperty<String>                     mUUID;
	private SolbeDexProperty<Boolean>                    mDevMode;
	private SolbeDexProperty<Boolean>                    mOfflineMode;
	private SolbeDexProperty<Map<String, String>>        mTags;
	private SolbeDexProperty<Integer>                    mSilenceStart;
	private SolbeDexProperty<Integer>                    mSilenceStop;
	private SolbeDexProperty<SolbedexServiceCallback>     mServiceCallback;

	/**
	 * Clears the shared context, so a Builder must construct its instance before assigning
	 * mContext, as its constructor does.
	 */
	private SolbeDex() {
		mContext            = null;
		mAppKey             = new SolbeDexProperty<String>();
		mUUID               = new SolbeDexProperty<String>();
		mDevMode            = new SolbeDexProperty<Boolean>();
		mOfflineMode        = new SolbeDexProperty<Boolean>();
		mTags               = new SolbeDexProperty<Map<String, String>>();
		mSilenceStart       = new SolbeDexProperty<Integer>();
		mSilenceStop        = new SolbeDexProperty<Integer>();
		mServiceCallback    = new SolbeDexProperty<SolbedexServiceCallback>();
	}

	public static class Builder {
		private SolbeDex solbedex;

		/**
		 * Constructing a second Builder replaces the shared context even though its build() will
		 * store nothing.
		 */
		public Builder(Context context, String appKey, SolbedexServiceCallback callback) {
			solbedex = new SolbeDex();
			solbedex.mAppKey.setValue(appKey);
			solbedex.mServiceCallback.setValue(callback);
			SolbeDex.mContext = context;
		}

		public Builder setUUID(String value) {
			solbedex.mUUID.setValue(value);
			return this;
		}

		public Builder setDevMode(boolean value) {
			solbedex.mDevMode.setValue(value);
			return this;
		}

		public Builder setOfflineMode(boolean value) {
			solbedex.mOfflineMode.setValue(value);
			return this;
		}

		public Builder setTags(Map<String, String> value) {
			solbedex.mTags.setValue(value);
			return this;
		}

		/**
		 * Start and stop are set together, which meets build()'s requirement that both report a
		 * change before the window is stored.
		 */
		public Builder setSilenceWindow(int start, int stop) {
			solbedex.mSilenceStart.setValue(start);
			solbedex.mSilenceStop.setValue(stop);
			return this;
		}

		public void build() {
			// only the first build stores its settings
			if (!mCreated) {
				if (SolbeDex.mContext != null) {
					if (solbedex.mAppKey.isChanged()) {
						SolbedexSettingsManager.getInstance(SolbeDex.mContext).setAppKey(solbedex.mAppKey.getValue());
					}
					if (solbedex.mUUID.isChanged()) {
						SolbedexSettingsManager.getInstance(SolbeDex.mContext).setUUID(solbedex.mUUID.getValue());
					}
					if (solbedex.mDevMode.isChanged()) {
						SolbedexSettingsManager.getInstance(SolbeDex.mContext).setDevMode(solbedex.mDevMode.getValue());
					}
					if (solbedex.mOfflineMode.isChanged()) {
						SolbedexSettingsManager.getInstance(SolbeDex.mContext).setOfflineMode(solbedex.mOfflineMode.getValue());
					}
					if (solbedex.mTags.isChanged()) {
						SolbedexSettingsManager.getInstance(SolbeDex.mContext).setTags(solbedex.mTags.getValue());
					}
					if (solbedex.mSilenceStart.isChanged() && solbedex.mSilenceStop.isChanged()) {
						SolbedexSettingsManager.getInstance(SolbeDex.mContext).setSilenceWindow(solbedex.mSilenceStart.getValue(), solbedex.mSilenceStop.getValue());
					}
					if (solbedex.mServiceCallback.isChanged()) {
						SolbedexSettingsManager.getInstance(SolbeDex.mContext).setServiceCallback(solbedex.mServiceCallback.getValue());
					}
					// Persists an id that updateInstanceId() set before this build, unless
					// mInstanceId still holds its initial empty value.
					if (!mInstanceId.equals("")) {
						SolbedexSettingsManager.getInstance(SolbeDex.mContext).setInstanceId(mInstanceId);
					}
				}
				mCreated = true;
			}
		}
	}

	public static void start() {
		if (mContext != null) {
			// Add the 'solbedex_worker' tag to the OneTimeWorkRequest.
			OneTimeWorkRequest solbedexServiceRequest = new OneTimeWorkRequest.Builder(SolbedexService.class)
					.addTag("solbedex_worker")
					.build();
			// REPLACE swaps any pending "solbedex_worker" request for this new one, so calling
			// start() twice leaves a single worker.
			WorkManager.getInstance(SolbeDex.mContext)
					.enqueueUniqueWork("solbedex_worker", ExistingWorkPolicy.REPLACE, solbedexServiceRequest);
		}
	}

	/**
	 * Cancels by the unique work name that start() enqueues under, not by the tag.
	 */
	public static void stop() {
		// Cancel the worker by its unique work name
		if (mContext != null) {
			WorkManager.getInstance(SolbeDex.mContext)
					.cancelUniqueWork("solbedex_worker");
		}
	}

	/**
	 * Writes straight to settings without needing build(), but does nothing before a Builder
	 * exists.
	 */
	public static void setTags(Map<String, String> tags) {
		if (mContext != null) {
			SolbedexSettingsManager.getInstance(SolbeDex.mContext).setTags(tags);
		}
	}

	/**
	 * The id is stored in the static field first, so a build() that runs later can still persist
	 * it. When a context exists, the id is also saved at once and announced with a
	 * SOLBEDEX_NEW_INSTANCE_ID broadcast.
	 */
	public static void updateInstanceId(String instanceId) {
		mInstanceId = instanceId;
		if (mContext != null) {
			SolbedexSettingsManager.getInstance(SolbeDex.mContext).setInstanceId(mInstanceId);
			Intent updateIntent = new Intent();
			updateIntent.setAction("SOLBEDEX_NEW_INSTANCE_ID");
			mContext.sendBroadcast(updateIntent);
		}
	}

	/**
	 * Only sends the SOLBEDEX_UPDATE_FENCES broadcast; no setting changes here.
	 */
	public static void updateFences() {
		if (mContext != null) {
			Intent updateIntent = new Intent();
			updateIntent.setAction("SOLBEDEX_UPDATE_FENCES");
			mContext.sendBroadcast(updateIntent);
		}
	}

	public static boolean isCreated() {
		return mCreated;
	}
}
