package com.solbedex.utils

import android.app.ActivityManager
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import com.solbedex.managers.SolbedexSettingsManager
import java.util.Calendar

/**
 * Checks of the device's state that the SDK makes before its work.
 */
object UtilFunctions {

    fun checkInternetConnection(context: Context): Boolean {
        // A missing service or no active network counts as not connected.
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return manager?.activeNetworkInfo?.isConnected == true
    }

    fun checkGPSAvailability(context: Context): Boolean {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
        return manager?.isProviderEnabled(LocationManager.GPS_PROVIDER) == true
    }

    /**
     * True when the device has Bluetooth LE and its adapter is on.
     */
    fun checkBlueToothLEAvailability(context: Context): Boolean {
        // Without BLE the Bluetooth service is never queried.
        if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false
        }
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
        return manager?.adapter?.isEnabled == true
    }

    /**
     * True while the hour now lies in the silence window, from its start hour up to (not
     * including) its stop hour; a start after the stop wraps past midnight, e.g. 23..5.
     */
    fun checkSilenceTime(context: Context): Boolean {
        val settings = SolbedexSettingsManager.getInstance(context)
        val start = settings.silenceStart
        val stop = settings.silenceStop
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // Equal start and stop hours make the first branch always false, so there is no silence.
        // With 23..5, hour 2 is silent and hour 5 is not.
        return if (start <= stop) hour >= start && hour < stop else hour >= start || hour < stop
    }

    fun getTotalMemorySize(context: Context): Long {
        val memoryInfo = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(memoryInfo)
        // totalMem is in bytes.
        return memoryInfo.totalMem
    }
}
