/*
 * A broadcast receiver that, on each broadcast it receives, reads dev mode and GPS priority from
 * settings, then builds and connects a GoogleApiClient. Once connected, it requests up to four
 * fused location fixes at one-second intervals and starts a ten-second timer. When four fixes have
 * arrived or the timer fires, processLocations stops the updates, drops the client and keeps the
 * fix with the smallest accuracy radius. That fix is stored in SolbedexDataManager as the initial
 * location if none exists yet, otherwise as the current location with a computed speed, and a
 * matching broadcast is sent. If no fix arrived at all, a new client is built and the cycle
 * repeats.
 */
package com.solbedex.managers;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;


@SuppressWarnings("CanBeFinal")
public class SolbedexGPSManager extends BroadcastReceiver {

  private final String TAG = "SolbedexGPSMgr";
  /**
   * Action of the broadcast sent after the first location has been stored as the initial one.
   */
  public static final String NEW_INIT_LOCATION = "BroadcastInitLocation";
  /**
   * Action of the broadcast sent after every later location has been stored as the current one.
   */
  public static final String NEW_CURRENT_LOCATION = "BroadcastCurrentLocation";
  
  private static final int MILLISECONDS_PER_SECOND = 1000;
  private static final int UPDATE_INTERVAL_IN_SECONDS = 1;
  /**
   * 1 × 1000 = 1000 ms between requested updates.
   */
  private static final long UPDATE_INTERVAL_IN_MILLISECONDS = MILLISECONDS_PER_SECOND * UPDATE_INTERVAL_IN_SECONDS;
  private static final int FASTEST_INTERVAL_IN_SECONDS = 0;
  /**
   * 0 × 1000 = 0 ms, so no lower bound is set on how quickly fixes may arrive.
   */
  private static final long FASTEST_INTERVAL_IN_MILLISECONDS = MILLISECONDS_PER_SECOND * FASTEST_INTERVAL_IN_SECONDS;
  /**
   * Serves both as the cap passed to setNumUpdates and as the count that triggers processing in
   * the callback.
   */
  private static final int NUM_LOCATION_UPDATES = 4;
  private static final int EXPIRATION_TIME_IN_SECONDS = 10;
  /**
   * 10 × 1000 = 10000 ms before whatever has arrived gets processed.
   */
  private static final int EXPIRATION_TIME_IN_MILLISECONDS = EXPIRATION_TIME_IN_SECONDS * MILLISECONDS_PER_SECOND;

  private GoogleApiClient mGoogleApiClient;
  private int mPriority;
  private Context mCtx;
  Handler mExpirationHandler = new Handler();
  private boolean mDevMode = false;

  /**
   * Fixes collected during one cycle; cleared only after a best fix has been taken from it.
   */
  private ArrayList<Location> mLocationArray = new ArrayList<Location>();

  @Override
  public void onReceive(Context context, Intent intent) {

    // Settings are read again on every broadcast, so changes apply to the next cycle.
    mDevMode = SolbedexSettingsManager.getInstance(context).getDevMode();

    if(mDevMode) Log.i(TAG, "Location update request accepted...");

    int priority = SolbedexSettingsManager.getInstance(context).getGPSPriority();

    // Setting 0, 1 and 2 map to low power, balanced and high accuracy; any other value, such as 5,
    // falls back to balanced.
    switch (priority) {
      case 0:
        mPriority = LocationRequest.PRIORITY_LOW_POWER;
        if(mDevMode) Log.d(TAG, "Set priority to PRIORITY_LOW_POWER");
        break;

      case 1:
        mPriority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
        if(mDevMode) Log.d(TAG, "Set priority to PRIORITY_BALANCED_POWER_ACCURACY");
        break;

      case 2:
        mPriority = LocationRequest.PRIORITY_HIGH_ACCURACY;
        if(mDevMode) Log.d(TAG, "Set priority to PRIORITY_HIGH_ACCURACY");
        break;
        
      default:
        mPriority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
        if(mDevMode) Log.d(TAG, "Wrong param. Set priority to PRIORITY_BALANCED_POWER_ACCURACY");
        break;
    }

    mCtx = context;

    buildGoogleApiclient();
  }

   //Build a new GoogleApiClient
  private synchronized void buildGoogleApiclient(){
    if(mCtx!=null){
      if(mDevMode) Log.d(TAG, "GoogleApiClient build");
      GoogleApiClient.Builder builder = new GoogleApiClient.Builder(mCtx);
      builder.addConnectionCallbacks(mConnectionCallback);
      builder.addOnConnectionFailedListener(mConnectionFailedCallback);
      builder.addApi(LocationServices.API);
      // Each call creates a fresh client; the flow continues in mConnectionCallback once it
      // connects.
      mGoogleApiClient = builder.build();
      connectGoogleApiclient();
    } else{
      if(mDevMode) Log.i(TAG, "GoogleApiClient build error: Context is null");
    }
  }


  //Connect the GoogleApiClient unless it is already connecting or connected
  private void connectGoogleApiclient(){
    if(mGoogleApiClient!=null){
      if(!mGoogleApiClient.isConnecting() && !mGoogleApiClient.isConnected()){
        mGoogleApiClient.connect();
      }
    } else{
      if(mDevMode) Log.i(TAG, "GoogleApiClient connection error: GoogleApiClient is null");
    }

  }


  /**
   * A successful connection starts the location request, and a suspension asks the same client to
   * connect again.
   */
  private GoogleApiClient.ConnectionCallbacks mConnectionCallback = new GoogleApiClient.ConnectionCallbacks() {

    @Override
    public void onConnected(@Nullable Bundle bundle) {
      if(mDevMode) Log.d(TAG, "GoogleApiClient connection success!");
      startLocationUpdate();
    }

    @Override
    public void onConnectionSuspended(int cause) {
      if(mDevMode) Log.d(TAG, "GoogleApiClient connection suspended! Reconnecting...");
      connectGoogleApiclient();
    }
  };


  /**
   * Retries by calling connect again at once, with no delay and no limit on attempts.
   */
  private GoogleApiClient.OnConnectionFailedListener mConnectionFailedCallback = new GoogleApiClient.OnConnectionFailedListener() {
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
      if (mDevMode) Log.d(TAG, "GoogleApiClient connection failed! Reconnecting...");
      connectGoogleApiclient();
    }
  };


  /**
   * Orders by ascending accuracy radius, which puts the smallest radius (most precise fix) at
   * index 0.
   */
  private Comparator<Location> mLocationComparator = new Comparator<Location>(){
    // For example, accuracies of 20, 5 and 12 m sort to 5, 12, 20, and equal radii keep a 0
    // result.
    public int compare(Location loc1, Location loc2) {
      if(loc1.getAccuracy() < loc2.getAccuracy()) return -1;
      if(loc1.getAccuracy() > loc2.getAccuracy()) return 1;
      return 0;
    }
  };


  private LocationListener mLocationCallback = new LocationListener() {
    @Override
    public void onLocationChanged(Location location) {
      // Each fix is appended, and the fourth one in a cycle triggers processing before the timer
      // expires.
      mLocationArray.add(location);
      if(mDevMode) Log.d(TAG, "Location array:");
      if(mDevMode) Log.d(TAG, mLocationArray.toString());

      int numberOfLocations = mLocationArray.size();
      if(mDevMode) Log.d(TAG, "Number of locations received: " + numberOfLocations + ". We need at least: " + NUM_LOCATION_UPDATES);
      if(numberOfLocations >= NUM_LOCATION_UPDATES) {
        if(mDevMode) Log.d(TAG, "processLocations");
        processLocations();
      }
    }
  };


  private void startLocationUpdate(){
    if(mDevMode) Log.i(TAG, "Starting location update...");

    // When the client is not connected, this reconnects instead, and onConnected calls back into
    // this method.
    if (mGoogleApiClient.isConnected()){
      LocationRequest locationRequest = new LocationRequest();
      locationRequest.setPriority(mPriority);
      locationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
      locationRequest.setFastestInterval(FASTEST_INTERVAL_IN_MILLISECONDS);
      locationRequest.setNumUpdates(NUM_LOCATION_UPDATES);


      // Returns when neither fine nor coarse permission is granted; no updates or timer are
      // started, so the cycle ends here.
      if (ActivityCompat.checkSelfPermission(mCtx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
              ActivityCompat.checkSelfPermission(mCtx, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        if (mDevMode) Log.i(TAG, "Failed! Permission not granted");
        return;
      }

      // Removing first keeps the callback from being registered twice when onConnected fires
      // again, for instance after a suspension.
      LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, mLocationCallback);
      LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, mLocationCallback);
      // The last known location is only logged, and a null value lands in the catch below.
      Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

      try{
        if(mDevMode) Log.d(TAG, "Lat "+mLastLocation.getLatitude());
        if(mDevMode) Log.d(TAG, "Long "+mLastLocation.getLongitude());
      } catch (Exception e){
        e.printStackTrace();
        if(mDevMode) Log.d(TAG, "mLastLocation is null");
      }

      // Process whatever has arrived once the expiration time is up
      mExpirationHandler.postDelayed(new Runnable() {
        // If four fixes arrive first, stopLocationUpdate clears this pending runnable before it
        // runs.
        public void run() {
          if (mDevMode) Log.i(TAG, "Location update time has expired.");
          processLocations();
        }
      }, EXPIRATION_TIME_IN_MILLISECONDS);


    } else {
      if(mDevMode) Log.i(TAG, "Failed! GoogleApiClient is not connected. Reconnecting...");
      connectGoogleApiclient();
    }
  }


  /**
   * A null token removes every pending callback and message on the handler, including the
   * expiration timer. The client reference is dropped, so the next buildGoogleApiclient starts
   * from a new client.
   */
  private void stopLocationUpdate(){
    if(mDevMode) Log.i(TAG, "Stopping location update...");

    mExpirationHandler.removeCallbacksAndMessages(null);

    if(mGoogleApiClient!=null){
      if(mGoogleApiClient.isConnected()){
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, mLocationCallback);
        mGoogleApiClient.disconnect();
      }
      mGoogleApiClient.disconnect();
      mGoogleApiClient = null;
    }
  }


  private void processLocations(){
    // Stopping first means no further fixes are appended while the array is sorted and cleared.
    stopLocationUpdate();

    if(mDevMode) Log.d("mLocationArray:", mLocationArray.toString());

    if(mLocationArray.size() > 0){
      if (mDevMode) Log.i(TAG, "Processing locations...");
      if(mDevMode) Log.d(TAG, "New Location is: " + mLocationArray.get(0));
      // Sorting by ascending accuracy puts the most precise fix at index 0.
      Collections.sort(mLocationArray, mLocationComparator);
      updateLocation(mLocationArray.get(0));
      mLocationArray.clear();
    } else {
      if(mDevMode) Log.i(TAG, "There are no locations available. Creating new location request...");
      // With no fixes at all, the whole connect-and-request cycle starts again.
      buildGoogleApiclient();
    }
  }


  /**
   * The first stored location becomes the initial one, and every later one becomes the current
   * one, with its speed measured against the previous fix.
   */
  private void updateLocation(Location location){
    if(mDevMode) Log.d(TAG, "Location has changed. Best accuracy = " + location.getAccuracy());
    if (SolbedexDataManager.getInstance().getInitLocation() == null) {
      if (mDevMode) Log.i(TAG, "Setting new initial location...");
      SolbedexDataManager.getInstance().setInitLocation(location);

      if(mCtx!=null){
        Intent job = new Intent();
        job.setAction(NEW_INIT_LOCATION);
        mCtx.sendBroadcast(job);
      } else{
        if(mDevMode) Log.d(TAG, "Can't send NEW_INIT_LOCATION intent: Context is null");
      }


    } else {
      // Falls back to the initial location when no current location has been stored yet.
      Location lastLocation = SolbedexDataManager.getInstance().getCurrentLocation();
      if (lastLocation == null) {
        lastLocation = SolbedexDataManager.getInstance().getInitLocation();
      }

      // Seconds with their fraction, e.g. 1500 ms gives 1.5 and 800 ms gives 0.8.
      double timeDelta = (location.getTime() - lastLocation.getTime()) / 1000.0;
      // Metres per second: 30 m covered in 1.5 s gives 20 m/s.
      float speed = (float) (lastLocation.distanceTo(location) / timeDelta);
      // A zero time gap gives NaN or infinity, and a fix older than the previous one gives a
      // negative value; all of these become 0.
      if (Float.isNaN(speed) || Float.isInfinite(speed) || speed < 0) {
        speed = 0;
      }
      location.setSpeed(speed);

      if (mDevMode) Log.i(TAG, "Setting new current location...");
      // The previous location may be the initial location when this is the second fix stored.
      SolbedexDataManager.getInstance().setPreviousLocation(lastLocation);
      SolbedexDataManager.getInstance().setCurrentLocation(location);

      if(mCtx!=null){
        Intent job = new Intent();
        job.setAction(NEW_CURRENT_LOCATION);
        mCtx.sendBroadcast(job);
      } else{
        if(mDevMode) Log.i(TAG, "Can't send NEW_CURRENT_LOCATION intent: Context is null");
      }

    }
  }

}
