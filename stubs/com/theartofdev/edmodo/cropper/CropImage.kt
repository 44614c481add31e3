// Stand-in for Android Image Cropper (com.theartofdev.edmodo.cropper), which is not served here:
// start() opens the platform image picker under the cropper's request code, without a crop screen,
// and the picked image is the result.
package com.theartofdev.edmodo.cropper

import android.app.Activity
import android.content.Intent
import android.net.Uri

object CropImage {
    const val CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203

    @JvmStatic
    fun activity() = ActivityBuilder()

    @JvmStatic
    fun getActivityResult(data: Intent) = ActivityResult(data.data ?: Uri.EMPTY)

    class ActivityBuilder internal constructor() {
        // Ignored in this stub, unlike the cropper, which applies it.
        fun setGuidelines(guidelines: CropImageView.Guidelines) = this

        fun setAspectRatio(aspectRatioX: Int, aspectRatioY: Int) = this

        fun start(activity: Activity) =
            activity.startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), CROP_IMAGE_ACTIVITY_REQUEST_CODE)
    }

    class ActivityResult internal constructor(val uri: Uri)
}

class CropImageView {
    enum class Guidelines { ON }
}
