// Stand-in for the Google Sign-In client of play-services-auth, a sign-in service that needs Google
// Play services: the sign-in intent goes to whoever plays Google's part (in a test, the test), and
// the answer is read as the real client reads it. GoogleSignInOptions and GoogleSignInAccount are
// play-services-base's own.
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object GoogleSignIn {
    /**
     * The activity argument is unused in this stub; the real client is bound to it.
     */
    @JvmStatic
    fun getClient(activity: Activity, options: GoogleSignInOptions) = GoogleSignInClient(options)

    /** The answer carries the signed-in account, or the status of a failed or cancelled sign-in. */
    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val account = data?.getParcelableExtra<GoogleSignInAccount>("googleSignInAccount")
            ?: return Tasks.forException(ApiException(data?.getParcelableExtra("googleSignInStatus") ?: Status.RESULT_INTERNAL_ERROR))
        return Tasks.forResult(account)
    }
}

class GoogleSignInClient internal constructor(private val options: GoogleSignInOptions) {
    val signInIntent: Intent
        get() = Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").setPackage("com.google.android.gms")
            .putExtra("serverClientId", options.serverClientId)
}
