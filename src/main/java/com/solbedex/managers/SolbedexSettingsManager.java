/*
 * Holds the SDK's settings, each written through SPManager under its own key so values outlive the
 * process, except the service callback, which lives only in memory. A single instance, created by
 * the first getInstance call, keeps the first Context it receives. Every setter writes at once,
 * and every getter reads back from preferences with a fixed fallback when the key is missing.
 */
package com.solbedex.managers;

import android.content.Context;

import com.solbedex.callbacks.SolbedexServiceCallback;
import com.solbedex.utils.SPManager;

import java.util.Map;

public class SolbedexSettingsManager {
    /**
     * Created on the first getInstance call and reused afterwards; nothing in this class resets
     * it.
     */
    private static SolbedexSettingsManager mInstance;

    //define class properties names constants
    private final String APP_KEY_PROPERTY = "app_key_property";
    /**
     * These preference keys share one namespace with every other SPManager key, and TAGS_PROPERTY
     * also gives rise to the derived keys tags_property_KEYS and tags_property_VALUES.
     */
    private final String UUID_PROPERTY = "uuid_property";
    private final String DEV_MODE_PROPERTY = "dev_mode_property";
    private final String TAGS_PROPERTY = "tags_property";
    private final String SILENCE_START_PROPERTY = "silence_start_property";
    private final String SILENCE_STOP_PROPERTY = "silence_stop_property";
    private final String INSTALL_ID_PROPERTY = "install_id_property";
    private final String INSTANCE_ID_PROPERTY = "instance_id_property";
    private final String GPS_PRIORITY_PROPERTY = "gps_priority_property";
    private final String FOREGROUNG_FORCED_PROPERTY = "foreground_forced_property";
    private final String NOTIFICATION_TITLE_PROPERTY = "notification_title_property";
    private final String NOTIFICATION_TEXT_PROPERTY = "notification_text_property";
    private final String NOTIFICATION_SMALL_ICON_PROPERTY = "notification_small_icon_property";
    private final String OFFLINE_MODE_PROPERTY = "offline_mode_property";


    //default properties constants
    private final boolean DEFAULT_DEV_MODE = false;
    private final boolean DEFAULT_OFFLINE_MODE = false;
    /**
     * Silence bounds are hours of the day, 0 to 23; with the defaults 23 and 5, the start is later
     * than the stop.
     */
    private final int DEFAULT_SILENCE_START = 23;
    private final int DEFAULT_SILENCE_STOP = 5;
    private final int DEFAULT_GPS_PRIORITY = 1;

    /**
     * The Context from the first getInstance call; every preference read and write goes through
     * it.
     */
    private Context mCtx;
    /**
     * Never written to preferences, so it stays null until setServiceCallback runs in the current
     * process.
     */
    private SolbedexServiceCallback mServiceCallback;

    private SolbedexSettingsManager(Context ctx) {
        this.mCtx = ctx;
        mServiceCallback = null;
    }

    /**
     * Later calls return the existing instance and ignore their ctx argument.
     */
    public static SolbedexSettingsManager getInstance(Context ctx) {
        if (mInstance == null) {
            mInstance = new SolbedexSettingsManager(ctx);
        }
        return mInstance;
    }

    //properties setters
    public void setAppKey(String value) {
        SPManager.putString(mCtx, APP_KEY_PROPERTY, value);
    }

    public void setUUID(String value) {
        SPManager.putString(mCtx, UUID_PROPERTY, value);
    }

    public void setDevMode(boolean value) {
        SPManager.putBoolean(mCtx, DEV_MODE_PROPERTY, value);
    }

    public void setOfflineMode(boolean value) {SPManager.putBoolean(mCtx, OFFLINE_MODE_PROPERTY, value);}

    public void setTags(Map<String, String> value) {
        SPManager.putMap(mCtx, TAGS_PROPERTY, value);
    }

    /**
     * Each bound is checked on its own against 0..23 and replaced by its default when outside that
     * range; e.g. (22, 30) stores start 22 and stop 5, and (-1, 6) stores 23 and 6. Start and stop
     * are never compared, so a start later than the stop is kept as given.
     */
    public void setSilenceWindow(int start, int stop) {
        if (start >= 0 && start < 24) {
            SPManager.putInteger(mCtx, SILENCE_START_PROPERTY, start);
        } else {
            SPManager.putInteger(mCtx, SILENCE_START_PROPERTY, DEFAULT_SILENCE_START);
        }

        if (stop >= 0 && stop < 24) {
            SPManager.putInteger(mCtx, SILENCE_STOP_PROPERTY, stop);
        } else {
            SPManager.putInteger(mCtx, SILENCE_STOP_PROPERTY, DEFAULT_SILENCE_STOP);
        }
    }

    public void setInstallID(long id) {
        SPManager.putLong(mCtx, INSTALL_ID_PROPERTY, id);
    }

    public void setInstanceId(String value) {
        SPManager.putString(mCtx, INSTANCE_ID_PROPERTY, value);
    }

    public void setGPSPriority(int priority) {
        SPManager.putInteger(mCtx, GPS_PRIORITY_PROPERTY, priority);
    }

    public void setServiceCallback(SolbedexServiceCallback callback) {
        this.mServiceCallback = callback;
    }

    public void setForegroundForced(boolean value) {
        SPManager.putBoolean(mCtx, FOREGROUNG_FORCED_PROPERTY, value);
    }

    public void setNotificationTitle(String value) {
        SPManager.putString(mCtx, NOTIFICATION_TITLE_PROPERTY, value);
    }

    public void setNotificationText(String value) {
        SPManager.putString(mCtx, NOTIFICATION_TEXT_PROPERTY, value);
    }

    public void setNotificationSmallIcon(int value) {
        SPManager.putInteger(mCtx, NOTIFICATION_SMALL_ICON_PROPERTY, value);
    }

    //properties getters
    public String getAppKey(){
        // Returns an empty string, not null, when the key was never written, as do the other
        // String getters.
        return SPManager.getString(mCtx, APP_KEY_PROPERTY);
    }

    public String getUUID() {
        return SPManager.getString(mCtx, UUID_PROPERTY);
    }

    public boolean getDevMode() {
        return SPManager.getBoolean(mCtx, DEV_MODE_PROPERTY, DEFAULT_DEV_MODE);
    }

    public boolean getOfflineMode() {return SPManager.getBoolean(mCtx, OFFLINE_MODE_PROPERTY, DEFAULT_OFFLINE_MODE);}

    /**
     * Returns an empty map, not null, when no tags were stored.
     */
    public Map<String, String> getTags() {
        return SPManager.getMap(mCtx, TAGS_PROPERTY);
    }

    public int getSilenceStart() {
        return SPManager.getInteger(mCtx, SILENCE_START_PROPERTY, DEFAULT_SILENCE_START);
    }

    public int getSilenceStop() {
        return SPManager.getInteger(mCtx, SILENCE_STOP_PROPERTY, DEFAULT_SILENCE_STOP);
    }

    /**
     * -1 marks an install ID that was never set.
     */
    public long getInstallID() {
        return SPManager.getLong(mCtx, INSTALL_ID_PROPERTY, -1);
    }

    public String getInstanceId() {
        return SPManager.getString(mCtx, INSTANCE_ID_PROPERTY);
    }

    public int getGPSPriority() {
        return SPManager.getInteger(mCtx, GPS_PRIORITY_PROPERTY, DEFAULT_GPS_PRIORITY);
    }

    public SolbedexServiceCallback getServiceCallback() {
        return this.mServiceCallback;
    }

    /**
     * A missing key reads as false.
     */
    public boolean getForegroundForced() {
        return SPManager.getBoolean(mCtx, FOREGROUNG_FORCED_PROPERTY, false);
    }

    public String getNotificationTitle() {
        return SPManager.getString(mCtx, NOTIFICATION_TITLE_PROPERTY);
    }

    public String getNotificationText() {
        return SPManager.getString(mCtx, NOTIFICATION_TEXT_PROPERTY);
    }

    public int getNotificationSmallIcon() {
        // -1 when no icon value was ever set.
        return SPManager.getInteger(mCtx, NOTIFICATION_SMALL_ICON_PROPERTY, -1);
    }
}
