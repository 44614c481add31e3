/*
 * Lets a signed-in user write a post with a caption and, optionally, a square-cropped image,
 * tagged with the device's GPS position and a reverse-geocoded address. In edit mode it changes
 * only the caption of an existing post. At start, onCreate reads the intent extras and checks GPS.
 * getLocation then either asks for permission, which is answered in onRequestPermissionsResult, or
 * calls getCurrentLocation. That registers a one-shot fused location callback, which fills the
 * latitude, longitude and address fields. Cropped images come back through onActivityResult into
 * postsList, shown by a horizontal RecyclerView. Post uploads any image to Storage, writes a
 * Firestore post document, then reads the user's profile to add a notification.
 */
package com.example.citychapter

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import java.io.IOException
import java.util.Locale

/**
 * Works as both the new-post screen and the edit screen, chosen by the "Status" extra. Its fields
 * are filled in asynchronously by the cropper result and the location callback.
 */
class CreatePostActivity : AppCompatActivity() {

    /**
     * Recomputed on each Post tap from whether postsList has items. It chooses between the
     * image-upload branch and the text-only branch.
     */
    private var attachedImage = false
    /**
     * Set when Post is tapped, from the last image that the list shows. attachedImage guards every
     * read, so it is never touched uninitialised.
     */
    private lateinit var currentImageUri: Uri

    // Location
    private lateinit var myLatitude: String
    /**
     * Set only by a location callback that finds an address. Post waits until myaddress, set last,
     * is initialised.
     */
    private lateinit var myLongitude: String
    /**
     * Stays uninitialised if every fix so far failed to geocode, so Post keeps asking the user to
     * wait.
     */
    private lateinit var myaddress: String

    /**
     * The adapter below holds this same list instance. Adding or clearing here and then calling
     * notifyDataSetChanged is how the strip on screen is refreshed.
     */
    private val postsList = mutableListOf<UploadItemModel>()
    private val adapter = UploadItemAdapter(this@CreatePostActivity,postsList)
    companion object{
        // Static handles to this screen's list and adapter, reassigned in every onCreate and
        // cleared in onDestroy, so that they do not hold the finished Activity.
        var list:MutableList<UploadItemModel>? = null
        var globalAdapter:UploadItemAdapter?=null
    }

    /**
     * Passed to requestPermissions in getLocation and matched again in onRequestPermissionsResult,
     * so the two must agree.
     */
    val REQUEST_PERMISSION_REQUEST_CODE = 2020

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        // The layout must be set before any findViewById below, or every lookup returns null.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.create_a_post)

        // get intent
        val status: String? = intent.getStringExtra("Status")
        // In edit mode these carry the existing post's caption, content URI string and Firestore
        // document ID. They are all null when the screen is opened for a new post.
        val caption: String? = intent.getStringExtra("Caption")
        val content: String? = intent.getStringExtra("Content")
        val documentID: String? = intent.getStringExtra("documentID")


        // declare ids
        val btnBack = findViewById<ImageButton>(R.id.btn_back)
        val txtCaption = findViewById<TextInputEditText>(R.id.txt_caption)
        val btnAttachedContent = findViewById<ImageButton>(R.id.btn_addImage)
        val btnAttachedVideo = findViewById<ImageButton>(R.id.btn_addVideo)
        val btnAttachedMusic = findViewById<ImageButton>(R.id.btn_addMusic)
        val btnAttachedFile = findViewById<ImageButton>(R.id.btn_addFile)
        val btnPost = findViewById<Button>(R.id.btn_post)
        val btnDeleteAll = findViewById<ImageButton>(R.id.btn_delete)
        val mytxtHeader = findViewById<TextView>(R.id.createPostTitle)

        // Publishes this screen's list and adapter through the companion. Any code reading them
        // after this screen is destroyed gets null.
        list = postsList
        globalAdapter = adapter

        //check gps
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        //finish activity
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Toast.makeText(this@CreatePostActivity,"Please turn on your location.", Toast.LENGTH_LONG).show()
            finish()
            startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))

        } else {
            getLocation()
        }

        // set contents
        if(status == "Edit"){
            txtCaption.setText(caption)

            // set post button to SAVE
            btnPost.text = "SAVE"
            mytxtHeader.text = "Edit Post"

            // Both a missing or empty content and the literal text "null" skip the preview. So an
            // edited post without an image shows an empty strip.
            if(!content.isNullOrEmpty() && (content!="null") ){
                postsList.add(UploadItemModel(content))
            }
        }



        btnBack.setOnClickListener {
            finish()
        }


        // The cropper forces a 1:1 aspect ratio and returns through onActivityResult with
        // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        btnAttachedContent.setOnClickListener {
            // crop image
            CropImage.activity()
                .setGuidelines(CropImageView.Guidelines.ON)
                .setAspectRatio(1,1)
                .start(this@CreatePostActivity)
        }

        // Resets caption and attachments together. After this, a Post tap sees an empty list and
        // will upload no image.
        btnDeleteAll.setOnClickListener {
            txtCaption.text!!.clear()
            postsList.clear()
            adapter.notifyDataSetChanged()
            Toast.makeText(this@CreatePostActivity,"Cleared",Toast.LENGTH_SHORT).show()
        }

        btnPost.setOnClickListener {

            // Editing writes only the Description field. Attachments and location are not saved,
            // and documentID must be present or the !! throws. With no failure listener, a failed
            // update shows nothing and the screen stays open.
            if(status == "Edit") {
                val db = FirebaseFirestore.getInstance().collection("posts").document(documentID!!)
                db.update("Description", "${txtCaption.text}")
                    .addOnSuccessListener {
                        Toast.makeText(this@CreatePostActivity, "Post updated", Toast.LENGTH_SHORT).show()
                        finish()
                    }
            }
            else {

                // What is posted follows the list: its last image, once removes and Clear have run.
                attachedImage = postsList.isNotEmpty()
                if (attachedImage) currentImageUri = Uri.parse(postsList.last().contentImage)
                // A caption of only spaces is not empty, so it passes this check even without an
                // image.
                if ((txtCaption.text!!.isEmpty() && !attachedImage)) {
                    Toast.makeText(
                        this@CreatePostActivity,
                        "Please add some content.",
                        Toast.LENGTH_SHORT
                    ).show()
                } else {

                    // GPS is checked again because the user may have turned it off after the
                    // screen opened. Turning it off here closes the screen and loses the draft.
                    val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
                    //finish activity
                    if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        Toast.makeText(
                            this@CreatePostActivity,
                            "Please turn on your location.",
                            Toast.LENGTH_LONG
                        ).show()
                        finish()
                        startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                        return@setOnClickListener

                    } else {
                        // This starts a new asynchronous fix and returns at once. The check below
                        // can only see an address delivered by an earlier callback, such as the
                        // one started in onCreate.
                        getLocation()
                    }

                    // Without a fix yet there is no location to post with.
                    if (!::myaddress.isInitialized) {
                        Toast.makeText(this@CreatePostActivity, "Please wait for your location.", Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }

                    //progress bar
                    val progressBar = ProgressDialog(this@CreatePostActivity)
                    progressBar.setMessage("Please wait while uploading...")
                    progressBar.show()

                    val db = FirebaseFirestore.getInstance()
                    val currentUser = FirebaseAuth.getInstance().currentUser
                    // The !! throws if no user is signed in. Every post and notification is keyed
                    // by this uid.
                    val currentUserID = currentUser!!.uid


                    // upload content
                    if (attachedImage) {
                        val storage = FirebaseStorage.getInstance()
                            .getReference("Posts")
                        // The Storage name joins uid and upload time, e.g. uid "abc" at millis
                        // 1234 gives Posts/abc_1234.jpg. So two uploads by one user in the same
                        // millisecond would share a name.
                        val tsLong = System.currentTimeMillis()
                        val fileRef = storage.child("${currentUserID}_${tsLong}.jpg")
                        // The Firestore post is written only after the Storage upload succeeds. A
                        // failed upload leaves no post document behind.
                        fileRef.putFile(currentImageUri)
                            .addOnFailureListener {
                                progressBar.dismiss()
                                Toast.makeText(
                                    this@CreatePostActivity,
                                    "Failed to upload. Please check your internet connection and try again.",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                            .addOnSuccessListener {

                                db.collection("posts").document()
                                    .set(
                                        hashMapOf(
                                            "UserID" to currentUserID,
                                            "Status" to "Public",
                                            "Type" to "Image",
                                            "Contents" to fileRef.toString(),
                                            "Description" to txtCaption.text.toString(),
                                            "Date" to FieldValue.serverTimestamp(),
                                            "UpVote" to 0,
                                            "DownVote" to 0,
                                            "latitude" to myLatitude.toDoubleOrNull(),
                                            "longitude" to myLongitude.toDoubleOrNull(),
                                            "address" to myaddress,
                                            "isActive" to true
                                        )
                                    )
                                    .addOnSuccessListener {


                                        //notification
                                        FirebaseFirestore.getInstance()
                                            .collection("users")
                                            .document(currentUserID)
                                            .get()
                                            .addOnSuccessListener {doc->
                                                val fullname =
                                                    if(doc.get("username").toString() == "null") {
                                                        doc.get("firstname").toString() + " " + doc.get("lastname").toString()
                                                    }else{
                                                        doc.get("username").toString()
                                                    }
                                                // A missing avatar field is stored as the text
                                                // "null", not as a null value.
                                                val avatar = doc.get("avatar").toString()

                                                // update announcement
                                                FirebaseFirestore.getInstance().collection("notifications").add(
                                                    hashMapOf(
                                                        "title" to "$fullname posted a photo",
                                                        "description" to txtCaption.text.toString(),
                                                        "reference" to "everyone",
                                                        "avatar" to avatar,
                                                        "timestamp" to FieldValue.serverTimestamp()
                                                    )
                                                ).addOnFailureListener {
                                                    Toast.makeText(
                                                        this@CreatePostActivity,
                                                        "Failed to issue a notification.",
                                                        Toast.LENGTH_SHORT
                                                    ).show()
                                                }
                                            }

                                        // Finishes as soon as the post document is written,
                                        // without waiting for the profile read or the
                                        // notification. Their callbacks still run afterwards.
                                        finish()
                                        progressBar.dismiss()
                                    }
                                    .addOnFailureListener {
                                        progressBar.dismiss()
                                        Toast.makeText(
                                            this@CreatePostActivity,
                                            "Failed to upload.",
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                            }
                    } else {
                        // The text-only post stores null Type and Contents, which marks it as
                        // having no media.
                        db.collection("posts").document()
                            .set(
                                hashMapOf(
                                    "UserID" to currentUserID,
                                    "Status" to "Public",
                                    "Type" to null,
                                    "Contents" to null,
                                    "Description" to txtCaption.text.toString(),
                                    "Date" to FieldValue.serverTimestamp(),
                                    "DownVote" to 0,
                                    "UpVote" to 0,
                                    "latitude" to myLatitude.toDoubleOrNull(),
                                    "longitude" to myLongitude.toDoubleOrNull(),
                                    "address" to myaddress,
                                    "isActive" to true
                                )
                            )
                            .addOnSuccessListener {

                                // update announcement
                                FirebaseFirestore.getInstance()
                                    .collection("users")
                                    .document(currentUserID)
                                    .get()
                                    .addOnSuccessListener {doc->
                                        val fullname =
                                            if(doc.get("username").toString() == "null") {
                                                doc.get("firstname").toString() + " " + doc.get("lastname").toString()
                                            }else{
                                                doc.get("username").toString()
                                            }
                                        val avatar = doc.get("avatar").toString()

                                        // Same notification as the image branch, but its title
                                        // says "a wonder" instead of "a photo".
                                        FirebaseFirestore.getInstance().collection("notifications").add(
                                            hashMapOf(
                                                "title" to "$fullname posted a wonder",
                                                "description" to txtCaption.text.toString(),
                                                "reference" to "everyone",
                                                "avatar" to avatar,
                                                "timestamp" to FieldValue.serverTimestamp()
                                            )
                                        ).addOnFailureListener {
                                            Toast.makeText(
                                                this@CreatePostActivity,
                                                "Failed to issue a notification.",
                                                Toast.LENGTH_SHORT
                                            ).show()
                                        }
                                    }

                                finish()
                                progressBar.dismiss()
                            }
                            .addOnFailureListener {
                                progressBar.dismiss()
                                Toast.makeText(
                                    this@CreatePostActivity,
                                    "Failed to upload.",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                    }
                }
            }
        }

        // The chosen video goes back to onActivityResult, which ignores this request code, so
        // picking a file has no effect beyond the toast.
        btnAttachedVideo.setOnClickListener {
            AlertDialog.Builder(this@CreatePostActivity)
                .setTitle("Warning")
                .setMessage("")
                .setPositiveButton("Proceed") {_,_ ->
                    val myintent = Intent()
                        .setType("video/*")
                        .setAction(Intent.ACTION_GET_CONTENT)
                    startActivityForResult(Intent.createChooser(myintent,"Choose a video file"),1690)
                    Toast.makeText(
                        this@CreatePostActivity,
                        "Sadly, video upload is not yet supported. We will inform you once it is available. Please visit our website at postboard.example. Thank you!",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                .setNegativeButton("Cancel") { _,_->
                    // do nothing
                }
                .show()
        }

        // As with video, the picked audio result is not handled in onActivityResult. Only the
        // toast reaches the user.
        btnAttachedMusic.setOnClickListener {
            AlertDialog.Builder(this@CreatePostActivity)
                .setTitle("Warning")
                .setMessage("Sadly, audio upload is not yet supported. We will inform you once it is available. Please visit our website at postboard.example. Thank you!")
                .setPositiveButton("Proceed") {_,_ ->
                    val myintent = Intent()
                        .setType("audio/*")
                        .setAction(Intent.ACTION_GET_CONTENT)
                    startActivityForResult(Intent.createChooser(myintent,"Choose an audio file"),1069)

                    Toast.makeText(
                        this@CreatePostActivity,
                        "Music Upload Coming Soon",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                .setNegativeButton("Cancel") { _,_->
                    // do nothing
                }
                .show()
        }

        // ACTION_OPEN_DOCUMENT with any MIME type opens the system document picker. Its result is
        // dropped like the other two pickers.
        btnAttachedFile.setOnClickListener {
            AlertDialog.Builder(this@CreatePostActivity)
                .setTitle("Warning")
                .setMessage("Sadly, file upload is not yet supported. We will inform you once it is available. Please visit our website at postboard.example. Thank you!")
                .setPositiveButton("Proceed") {_,_ ->

                    val myintent = Intent()
                        .setType("*/*")
                        .setAction(Intent.ACTION_OPEN_DOCUMENT)
                    startActivityForResult(Intent.createChooser(myintent,"Choose a document file"),6969)

                    Toast.makeText(
                        this@CreatePostActivity,
                        "File Upload Coming Soon",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                .setNegativeButton("Cancel") { _,_->
                    // do nothing
                }
                .show()
        }

        //recycler view for files
        val recyclerView = findViewById<RecyclerView>(R.id.upload_items)
        // The horizontal layout shows attachments side by side. In edit mode the list may already
        // hold the existing image when the adapter is attached.
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL, false)
        adapter.notifyDataSetChanged()

    }

    /**
     * Compares by identity with this screen's own adapter, so a newer screen's handles set in its
     * onCreate survive this screen's destruction.
     */
    override fun onDestroy() {
        // A newer screen may already hold the handles; only this screen's own are cleared.
        if (globalAdapter == adapter) {
            list = null
            globalAdapter = null
        }
        super.onDestroy()
    }


    /**
     * Only the cropper's result is handled. A successful crop adds it to the list; Post uploads
     * only the list's last image even though the list can show several.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // if load image
        if(requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == RESULT_OK && data!=null){
            // get image from the image cropper
            val result = CropImage.getActivityResult(data)
            postsList.add(UploadItemModel(result.uri.toString()))
            adapter.notifyDataSetChanged()
        }
    }


    // handle GPS permission result
    @SuppressLint("MissingSuperCall")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Only the first entry of grantResults is read, since exactly one permission is requested.
        // An empty array, as when the request is interrupted, does nothing, and no location is
        // fetched.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if(requestCode == REQUEST_PERMISSION_REQUEST_CODE){
            if(grantResults.isNotEmpty()){
                if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
                    // Permission was granted, but GPS may have been turned off in the meantime. So
                    // it is checked again before a fix is requested.
                    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        getCurrentLocation()
                    } else {
                        Toast.makeText(this@CreatePostActivity,"Please turn on your location.",Toast.LENGTH_LONG).show()
                        startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                        finish()
                    }
                }
                else{
                    // A denial closes the screen, because no post can be made without a location.
                    Toast.makeText(this@CreatePostActivity,"Please allow us to use your location" +
                            "to proceed to your registration.",Toast.LENGTH_LONG).show()
                    finish()
                }
            }
        }
    }

    // get GPS location
    fun getLocation() {
        // Only fine location counts here. When the permission is missing this returns at once, and
        // the fix is started later from onRequestPermissionsResult.
        if(ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this@CreatePostActivity,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                REQUEST_PERMISSION_REQUEST_CODE)
            // requestPermissions() handled by callback onRequestPermissionsResult
        } else {
            val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // Reached on every call with permission and GPS on. Each call registers one more
                // one-shot callback.
                getCurrentLocation()
            } else {
                Toast.makeText(this@CreatePostActivity,"Please turn on your location.",Toast.LENGTH_LONG).show()
                startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                finish()
            }
        }
    }


    /**
     * Requests location updates and keeps only the first result. It stores that result's
     * coordinates and, if geocoding finds one, its first address line.
     */
    private fun getCurrentLocation() {

        //initializing
        val locationRequest = LocationRequest().apply {
            // Interval values are milliseconds, so 10 s normally and 5 s at the fastest. Since the
            // callback removes itself, in practice only the first delivery matters.
            interval = 10000
            fastestInterval = 5000
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }
        val geocoder = Geocoder(this@CreatePostActivity, Locale.getDefault())
        var addresses: MutableList<Address>? = null

        //permissions
        if (ActivityCompat.checkSelfPermission(
                this@CreatePostActivity, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(
                this@CreatePostActivity, Manifest.permission.ACCESS_COARSE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            return
        }

        // Callbacks are delivered on the main looper, so the fields below are written on the UI
        // thread that the Post handler reads them from.
        LocationServices.getFusedLocationProviderClient(this@CreatePostActivity)
            .requestLocationUpdates(locationRequest, object : LocationCallback() {
                override fun onLocationResult(locationResult: LocationResult?) {
                    super.onLocationResult(locationResult)
                    // Unregistering first makes each registration one-shot. This holds even when
                    // the result turns out to be empty below.
                    LocationServices.getFusedLocationProviderClient(this@CreatePostActivity)
                        .removeLocationUpdates(this)
                    if (locationResult != null && locationResult.locations.size > 0) {
                        // A result may batch several locations in order, and the last one is the
                        // newest.
                        val latestLocationIndex = locationResult.locations.size - 1
                        val latitude = locationResult.locations[latestLocationIndex].latitude
                        val longitude = locationResult.locations[latestLocationIndex].longitude
                        // Coordinates are overwritten on each fix even when the address lookup
                        // below fails. In that case an earlier address, if any, stays paired with
                        // the new coordinates.
                        myLatitude = latitude.toString()
                        myLongitude = longitude.toString()

                        // This Geocoder call blocks and runs on the main looper. With no match or
                        // no network, the address is left as it was.
                        addresses = try { geocoder.getFromLocation(latitude, longitude, 1) } catch (e: IOException) { null }
                        // The first match's first address line is used. No match, a null list or
                        // an IOException returns here, leaving myaddress as it was.
                        val originaddress = addresses?.firstOrNull()?.getAddressLine(0) ?: return
                        myaddress = originaddress
                    }
                }
            }, Looper.getMainLooper())
    }
}
