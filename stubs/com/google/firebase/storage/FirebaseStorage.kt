// Stand-in for Cloud Storage for Firebase (com.google.firebase.storage), a file server that can't
// be had here: an uploaded file's bytes are copied into the app's files, and its download URL is a
// file Uri of that copy. References print and parse in the gs:// form.
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.applicationContext
import java.io.File

class FirebaseStorage private constructor() {

    fun getReference(location: String) = StorageReference(location.trim('/'))

    /** Takes gs:// and https download URLs of this bucket; anything else is refused, as Firebase refuses it. */
    fun getReferenceFromUrl(fullUrl: String): StorageReference {
        val url = Uri.parse(fullUrl)
        val httpsPrefix = "/v0/b/$BUCKET/o/"
        return when {
            url.scheme == "gs" && url.host == BUCKET -> getReference(url.path.orEmpty())
            url.scheme == "https" && url.host == "firebasestorage.googleapis.com" && url.path.orEmpty().startsWith(httpsPrefix) ->
                getReference(url.path!!.removePrefix(httpsPrefix))
            else -> throw IllegalArgumentException("Firebase Storage URLs must point to an object in your Storage Bucket: $fullUrl")
        }
    }

    companion object {
        internal const val BUCKET = "citychapter.appspot.com"
        private val instance = FirebaseStorage()

        @JvmStatic
        fun getInstance() = instance
    }
}

class StorageReference internal constructor(private val path: String) {
    private val stored get() = File(applicationContext.filesDir, "storage/$path")

    fun child(pathString: String) = StorageReference("$path/${pathString.trim('/')}")

    /**
     * Completes at once, unlike Firebase, whose upload runs in the background.
     */
    fun putFile(uri: Uri): Task<UploadTask.TaskSnapshot> = try {
        stored.parentFile!!.mkdirs()
        applicationContext.contentResolver.openInputStream(uri)!!.use { input -> stored.outputStream().use { input.copyTo(it) } }
        Tasks.forResult(UploadTask.TaskSnapshot())
    } catch (e: Exception) {
        Tasks.forException(StorageException("Failed to read $uri: $e"))
    }

    val downloadUrl: Task<Uri>
        get() = if (stored.exists()) Tasks.forResult(Uri.fromFile(stored))
                else Tasks.forException(StorageException("Object does not exist at location: $this"))

    override fun toString() = "gs://${FirebaseStorage.BUCKET}/$path"
}

class UploadTask private constructor() {
    class TaskSnapshot internal constructor()
}

class StorageException(message: String) : Exception(message)
