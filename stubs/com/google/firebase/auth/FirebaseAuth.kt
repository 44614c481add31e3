// Stand-in for Firebase Authentication (com.google.firebase.auth), a sign-in service that can't be
// had here: accounts are held in memory and refused as Firebase refuses them. Mail goes to a mailbox
// outside the app, so nothing verifies an address by itself: markEmailVerified plays the user who
// follows the verification link, and only a test calls it.
package com.google.firebase.auth

import android.net.Uri
import android.util.Base64
import android.util.Patterns
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject
import java.util.UUID

class FirebaseAuth private constructor() {
    internal val accounts = ArrayList<Account>()

    var currentUser: FirebaseUser? = null
        private set

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        refusal(email, password)?.let { return Tasks.forException(it) }
        if (accounts.any { it.email.equals(email, true) }) {
            return Tasks.forException(FirebaseAuthException("The email address is already in use by another account."))
        }
        return signedIn(Account(newUid(), email, password, null).also { accounts.add(it) })
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val account = accounts.find { it.email.equals(email, true) && it.password == password }
            ?: return Tasks.forException(FirebaseAuthException("The password is invalid or the user does not have a password."))
        return signedIn(account)
    }

    /** A Google credential finds the user of that Google account, or makes one with the account's profile. */
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        if (credential is EmailAuthCredential) return signInWithEmailAndPassword(credential.email, credential.password)
        val claims = try {
            // The token's payload is read without checking its signature, unlike Firebase, which
            // verifies the Google ID token before signing in.
            JSONObject(String(Base64.decode((credential as GoogleAuthCredential).idToken.split(".")[1], Base64.URL_SAFE)))
        } catch (e: Exception) {
            return Tasks.forException(FirebaseAuthException("The supplied auth credential is malformed."))
        }
        val account = accounts.find { it.googleId == claims.getString("sub") }
            ?: Account(newUid(), claims.getString("email"), null, claims.getString("sub")).apply {
                displayName = claims.optString("name", null)
                photoUrl = claims.optString("picture", null)?.let(Uri::parse)
                verified = true
                accounts.add(this)
            }
        return signedIn(account)
    }

    /**
     * Sends no mail; it only checks that the address has an account. Firebase would send a reset
     * link.
     */
    fun sendPasswordResetEmail(email: String): Task<Void> =
        if (accounts.any { it.email.equals(email, true) }) Tasks.forResult(null)
        else Tasks.forException(FirebaseAuthException("There is no user record corresponding to this identifier."))

    fun signOut() {
        currentUser = null
    }

    /** Plays the user opening the verification mail's link; only tests call it. */
    fun markEmailVerified(email: String) {
        accounts.filter { it.email.equals(email, true) }.forEach { it.verified = true }
    }

    private fun signedIn(account: Account): Task<AuthResult> {
        currentUser = FirebaseUser(this, account)
        return Tasks.forResult(AuthResult())
    }

    private fun newUid() = UUID.randomUUID().toString().replace("-", "").take(28)

    internal fun refusal(email: String, password: String?): Exception? = when {
        !Patterns.EMAIL_ADDRESS.matcher(email).matches() -> FirebaseAuthException("The email address is badly formatted.")
        password != null && password.length < 6 -> FirebaseAuthException("The given password is invalid. [ Password should be at least 6 characters ]")
        else -> null
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance() = instance
    }
}

internal class Account(val uid: String, val email: String, var password: String?, val googleId: String?) {
    var displayName: String? = null
    var photoUrl: Uri? = null
    var verified = false
}

class FirebaseUser internal constructor(private val auth: FirebaseAuth, private val record: Account) {
    val uid: String get() = record.uid
    val email: String? get() = record.email
    val displayName: String? get() = record.displayName
    val photoUrl: Uri? get() = record.photoUrl
    val isEmailVerified: Boolean get() = record.verified

    fun updateProfile(request: UserProfileChangeRequest): Task<Void> {
        request.displayName?.let { record.displayName = it }
        return Tasks.forResult(null)
    }

    /** The mail leaves for the user's mailbox; the address stays unverified until its link is followed. */
    fun sendEmailVerification(): Task<Void> = Tasks.forResult(null)

    fun reauthenticateAndRetrieveData(credential: AuthCredential): Task<AuthResult> =
        if (credential is EmailAuthCredential && credential.email.equals(record.email, true) && credential.password == record.password) {
            Tasks.forResult(AuthResult())
        } else Tasks.forException(FirebaseAuthException("The password is invalid or the user does not have a password."))

    fun updatePassword(password: String): Task<Void> {
        // No recent sign-in is required here, unlike Firebase, which refuses a password change
        // after an old sign-in with FirebaseAuthRecentLoginRequiredException.
        auth.refusal(record.email, password)?.let { return Tasks.forException(it) }
        record.password = password
        return Tasks.forResult(null)
    }

    /** Sends a link to the new address; the sign-in email changes only once that link is followed, outside the app. */
    fun verifyBeforeUpdateEmail(email: String): Task<Void> {
        // Only validates the new address and checks that it is unused. No link is sent, so the
        // email never changes in this stub, whereas Firebase mails a verification link.
        auth.refusal(email, null)?.let { return Tasks.forException(it) }
        if (auth.accounts.any { it.email.equals(email, true) }) {
            return Tasks.forException(FirebaseAuthException("The email address is already in use by another account."))
        }
        return Tasks.forResult(null)
    }
}

class FirebaseAuthException(message: String) : Exception(message)

class AuthResult internal constructor()

open class AuthCredential internal constructor()

internal class EmailAuthCredential(val email: String, val password: String) : AuthCredential()

internal class GoogleAuthCredential(val idToken: String) : AuthCredential()

object EmailAuthProvider {
    @JvmStatic
    fun getCredential(email: String, password: String): AuthCredential = EmailAuthCredential(email, password)
}

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = GoogleAuthCredential(idToken.orEmpty())
}

class UserProfileChangeRequest private constructor(val displayName: String?) {
    class Builder {
        private var displayName: String? = null

        fun setDisplayName(displayName: String?) = apply { this.displayName = displayName }

        fun build() = UserProfileChangeRequest(displayName)
    }
}
