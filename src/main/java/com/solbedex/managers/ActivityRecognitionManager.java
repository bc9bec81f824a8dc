/*
 * Tracks whether the user is still or moving by subscribing to Google Play services
 * activity-transition updates and reporting IDLE or MOVING to one listener. A lazily created
 * singleton builds a single broadcast PendingIntent aimed at the app's own package.
 * startActivityRecognition registers a non-exported receiver for that action and requests enter
 * and exit transitions for five activity types. The receiver keeps only the last event of each
 * result and maps it to a state. stopActivityRecognition reports idle, unregisters the receiver,
 * removes the updates and clears the listener, and it does nothing unless a start succeeded in
 * setting the started flag.
 */
package com.solbedex.managers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class ActivityRecognitionManager {

    /**
     * The two states handed to the listener; every activity type other than STILL collapses into
     * STATE_MOVING.
     */
    public enum ActivityState {
        STATE_IDLE,
        STATE_MOVING
    }

    /**
     * Called synchronously from updateActivityState, so it runs on whichever thread delivers the
     * broadcast or calls start or stop.
     */
    public interface ActiviryStateListener {
        void onActivityStateChanged(ActivityState state);
    }

    private final String TAG = ActivityRecognitionManager.class.getSimpleName();
    /**
     * The same string is the action of the PendingIntent's intent and of the receiver's filter,
     * and onReceive checks it again, so all three must stay equal.
     */
    private final String TRANSITIONS_RECEIVER_ACTION = "com.solbedexTRANSITIONS_RECEIVER_ACTION";
    /**
     * Only gates the debug logs of the start task; the stop failure log is written regardless.
     */
    private boolean mDevMode = false;

    /**
     * Created on first use; the context of that first call is kept for the instance's whole life.
     */
    private static ActivityRecognitionManager mInstance = null;

    private Context mContext;
    private TransitionsReceiver mTransitionsReceiver;
    private PendingIntent mPendingIntent;
    /**
     * Guards against registering the receiver twice, and lets stop return early when nothing was
     * registered.
     */
    private boolean mStarted = false;
    private ActiviryStateListener mStateListener = null;

    /**
     * Later calls return the existing instance and ignore the context they pass.
     */
    public static ActivityRecognitionManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ActivityRecognitionManager(context);
        }
        return mInstance;
    }

    private ActivityRecognitionManager(Context context) {
        mContext = context;
        mTransitionsReceiver = new TransitionsReceiver();
        Intent intent = new Intent(TRANSITIONS_RECEIVER_ACTION);
        intent.setPackage(mContext.getPackageName());
        // Request code 0 and an explicit package make this the same PendingIntent on start and
        // stop, which removeActivityTransitionUpdates relies on to match the registration. It is
        // mutable, as Play services fills the transition result into it; from API 31 that is said
        // explicitly.
        mPendingIntent = PendingIntent.getBroadcast(mContext, 0, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
    }

    /**
     * The listener is stored before any check, so calling again while started swaps the listener
     * and immediately tells the new one it is idle, without registering anything again. A first
     * call with a null listener leaves the manager stopped.
     */
    public void startActivityRecognition(ActiviryStateListener listener) {
        mStateListener = listener;
        if (mStarted) {
            updateActivityState(ActivityState.STATE_IDLE);
            return;
        }
        if (listener == null) {
            return;
        }
        // Set before the asynchronous request, because the failure callback relies on stop seeing
        // true in order to unregister the receiver.
        mStarted = true;
        // The receiver is registered before updates are requested, so it is in place when the
        // first transition broadcasts arrive.
        ContextCompat.registerReceiver(mContext, mTransitionsReceiver,
                new IntentFilter(TRANSITIONS_RECEIVER_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
        Task<Void> task = ActivityRecognition.getClient(mContext)
                .requestActivityTransitionUpdates(createTransitionsRequest(), mPendingIntent);
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                if (mDevMode) Log.d(TAG, "start ActivityRecognition onSuccess");
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                if (mDevMode) Log.d(TAG, "start ActivityRecognition error : " + e.getMessage());
                // Undoes the start, so that the next start requests the updates again.
                stopActivityRecognition();
            }
        });
    }

    /**
     * Idle is reported while the listener is still set, so the listener's last notification is
     * always idle. Unregistering happens at once; removing the updates completes later, and its
     * failure is only logged.
     */
    public void stopActivityRecognition() {
        if (!mStarted) {
            return;
        }
        updateActivityState(ActivityState.STATE_IDLE);
        mContext.unregisterReceiver(mTransitionsReceiver);
        Task<Void> task = ActivityRecognition.getClient(mContext).removeActivityTransitionUpdates(mPendingIntent);
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.d(TAG, "stop ActivityRecognition error : " + e.getMessage());
            }
        });
        // Cleared only after the idle notification above, and reset together with the flag so a
        // later start begins from scratch.
        mStateListener = null;
        mStarted = false;
    }

    /**
     * Builds ten transitions: enter and exit for STILL, WALKING, IN_VEHICLE, ON_BICYCLE and
     * RUNNING. Exit events are delivered but ignored by handleActivityTransitionEvent.
     */
    private ActivityTransitionRequest createTransitionsRequest() {
        List<ActivityTransition> transitions = new ArrayList<>();
        transitions.add(
                new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.STILL)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                        .build());

        transitions.add(
                new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.STILL)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                        .build());

        transitions.add(
                new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.WALKING)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                        .build());

        transitions.add(
                new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.WALKING)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                        .build());

        transitions.add(
                new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.IN_VEHICLE)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                        .build());

        transitions.add(
                new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.IN_VEHICLE)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                        .build());

        transitions.add(
                new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.ON_BICYCLE)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                        .build());

        transitions.add(
                new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.ON_BICYCLE)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                        .build());

        transitions.add(
                new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.RUNNING)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                        .build());

        transitions.add(
                new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.RUNNING)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                        .build());

        return new ActivityTransitionRequest(transitions);
    }

    /**
     * A non-static inner class, so it can reach the outer instance's handler and listener.
     */
    class TransitionsReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores any broadcast that does not carry this manager's action.
            if(!TextUtils.equals(TRANSITIONS_RECEIVER_ACTION, intent.getAction())){
                return;
            }
            // Intents without a transition result are dropped without notifying anyone.
            if (ActivityTransitionResult.hasResult(intent)) {
                ActivityTransitionResult result = ActivityTransitionResult.extractResult(intent);
                if (result != null) {
                    handleActivityTransitionResult(result);
                }
            }
        }
    }

    /**
     * For example, a batch of WALKING enter followed by STILL enter reports only idle. An empty
     * batch reports nothing.
     */
    private void handleActivityTransitionResult(ActivityTransitionResult result) {
        List<ActivityTransitionEvent> eventList = result.getTransitionEvents();
        if (!eventList.isEmpty()) {
            // Only the most recent transition is relevant
            ActivityTransitionEvent event = eventList.get(eventList.size() - 1);
            handleActivityTransitionEvent(event);
        }
    }

    /**
     * Only enter events change state. STILL enter gives idle, and IN_VEHICLE enter gives moving;
     * STILL exit gives nothing.
     */
    private void handleActivityTransitionEvent(ActivityTransitionEvent event) {
        if (event.getTransitionType() == ActivityTransition.ACTIVITY_TRANSITION_ENTER) {
            if (event.getActivityType() == DetectedActivity.STILL) {
                updateActivityState(ActivityState.STATE_IDLE);
            } else {
                updateActivityState(ActivityState.STATE_MOVING);
            }
        }
    }

    /**
     * With no listener set, the state is dropped rather than stored.
     */
    private void updateActivityState(ActivityState state) {
        if (mStateListener != null) {
            mStateListener.onActivityStateChanged(state);
        }
    }
}
