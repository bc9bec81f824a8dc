/*
 * Turns a triggered event's key/values into a single broadcast to the app, whether the event is
 * the backend's EventData or an OfflineEvent. A title key makes it a SolbedexActionBasic message;
 * otherwise the whole map goes out as SolbedexActionData. Both entry points end in send.
 */
package com.solbedex.services

import android.content.Context
import android.content.Intent
import com.solbedex.SolbeDex
import com.solbedex.classes.SolbedexActionBasic
import com.solbedex.classes.SolbedexActionData
import com.solbedex.offline_mode.OfflineEvent
import com.solbedex.rest.EventData

/**
 * Hands a triggered event's data to the app: a message (gm:msg:* keys) as SolbedexActionBasic,
 * any other key/values as SolbedexActionData.
 */
object NotificationSender {
    /**
     * Only the presence of TITLE decides which broadcast is sent.
     */
    private const val TITLE = "gm:msg:title"
    private const val BODY = "gm:msg:body"
    private const val IMAGE_URL = "gm:msg:image_url"

    fun sendTriggeredEvent(context: Context, event: EventData) {
        send(context, event.data)
    }

    fun sendTriggeredOfflineEvent(context: Context, event: OfflineEvent) {
        send(context, event.event.data)
    }

    /**
     * Null data sends nothing. With a title, only the title, body and image URL are carried, and
     * body and image URL are null when absent: {gm:msg:title=Hi, k=v} sends a basic message titled
     * Hi, and k is dropped.
     */
    private fun send(context: Context, data: HashMap<String, String>?) {
        if (data == null) return
        val intent = Intent()
        if (data.containsKey(TITLE)) {
            intent.action = SolbeDex.SolbedexActionBasic
            intent.putExtra(SolbeDex.SolbedexActionBasicContent, SolbedexActionBasic(data[TITLE], data[BODY], data[IMAGE_URL]))
        } else {
            intent.action = SolbeDex.SolbedexActionData
            intent.putExtra(SolbeDex.SolbedexActionDataContent, SolbedexActionData(data))
        }
        context.sendBroadcast(intent)
    }
}
