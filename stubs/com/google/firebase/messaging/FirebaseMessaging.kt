// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging), a push server that can't
// be had here: the registration token is made once per install, and topic subscriptions are kept
// beside it in the app's preferences.
package com.google.firebase.messaging

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.applicationContext
import java.util.UUID

class FirebaseMessaging private constructor() {
    private val preferences get() = applicationContext.getSharedPreferences("firebase-messaging", Context.MODE_PRIVATE)

    val token: Task<String>
        get() {
            // Unlike FCM's server-issued token, this is a random UUID kept for the install.
            val token = preferences.getString("token", null) ?: UUID.randomUUID().toString()
            preferences.edit().putString("token", token).apply()
            return Tasks.forResult(token)
        }

    fun subscribeToTopic(topic: String): Task<Void> {
        val topics = preferences.getStringSet("topics", emptySet())!! + topic
        preferences.edit().putStringSet("topics", topics).apply()
        return Tasks.forResult(null)
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance() = instance
    }
}
