/*
 * Base class giving subclasses a Gson instance and the private "solbedex_sdk" preferences file.
 */
package com.solbedex.offline_mode

import android.content.Context

import com.google.gson.Gson

open class AppStorage(context: Context) {
    protected val gson: Gson = Gson()
    protected val sharedPref = context.getSharedPreferences("solbedex_sdk", Context.MODE_PRIVATE)
}
