/*
 * Runs the sign-up screen. It gathers profile fields, a birthday, a gender, optional cover and
 * profile images and the device location, then writes a Firestore user record and a settings
 * record. onCreate asks for location permission, and getLocation and getCurrentLocation fill the
 * coordinates and the address box from one fused-location fix. The submit button runs one of two
 * paths: signup, which creates an email and password account and sends a verification email first,
 * or signupWithGoogle, for a user already signed in through Google. Cropped images come back
 * through onActivityResult, which sets the URI and upload flag that both paths read after the user
 * document is written.
 */
package com.example.citychapter

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.UploadTask
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import java.io.IOException
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * All form state lives in fields. The date picker, radio buttons, crop activity and location
 * callback write these fields, and the sign-up methods read them when the button is pressed.
 */
class SignUpActivity : AppCompatActivity() {

    /**
     * Bound in onCreate. Both sign-up paths and createDefaultSettings read currentUser from it, so
     * each needs a signed-in user at the moment it runs.
     */
    private lateinit var auth: FirebaseAuth
    /**
     * These text fields are bound in onCreate, and reading any of them before that throws.
     */
    lateinit var firstname : TextInputEditText
    lateinit var lastname : TextInputEditText
    lateinit var email : TextInputEditText
    lateinit var address : TextInputEditText
    lateinit var password : TextInputEditText
    lateinit var retypePassword: TextInputEditText
    lateinit var username : TextInputEditText
    /**
     * Empty until a radio button is checked. The blank check in both sign-up paths treats the
     * empty string as no choice.
     */
    var gender: String = ""
    /**
     * Year-first text written only by the date picker, e.g. "2000/3/5", and empty until a date is
     * picked. Both sign-up paths turn it into a Timestamp through Date(birthday).
     */
    var birthday: String = ""
    /**
     * These views show the picked crops. On the Google path, prof first shows the account photo.
     */
    lateinit var cover : ImageView
    lateinit var prof : ImageView
    /**
     * Each flag is set in onActivityResult only together with its URI. A true flag therefore means
     * the matching lateinit URI is initialized, and the sign-up paths read a URI only under its
     * flag.
     */
    var isProfileUpload = false
    var isCoverUpload = false
    lateinit var coverURI : Uri
    lateinit var profURI : Uri
    /**
     * Records which button opened the crop activity, so onActivityResult knows whether the result
     * is the cover or the profile image.
     */
    var isCover = false

    var myLatitude: String? = null
    var myLongitude: String? = null
    /**
     * Set only on the Google path in onCreate, from the account photo. signupWithGoogle reads it
     * when no profile image was cropped, and the email path never reads it.
     */
    lateinit var profURL: String
    lateinit var coverURL: String
    /**
     * Ties the permission request in getLocation to the check in onRequestPermissionsResult. A
     * result carrying any other code is ignored there.
     */
    val REQUEST_PERMISSION_REQUEST_CODE = 2020

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sign_up)

        // Only the exact value "Google" selects the Google path. A missing extra gives null and
        // the email and password path.
        val provider = intent.getStringExtra("provider")

        // The location request starts before the text fields are bound below. This still works
        // because the callback is delivered on the main looper, so it cannot run until onCreate
        // has returned and address is set.
        getLocation()

        // Today's date is the picker's starting point. Calendar's month is zero-based, like the
        // picker's.
        val c = Calendar.getInstance()
        val year = c.get(Calendar.YEAR)
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)

        // Only this picker sets birthday. It writes the shown text and the stored string in two
        // different orders.
        findViewById<ImageButton>(R.id.btn_selectDate).setOnClickListener {

            DatePickerDialog(this,
                { _, mYear, mMonth, mDay ->
                    val monthvalue = mMonth+1
                    findViewById<TextInputEditText>(R.id.txt_birthday).setText("$mDay/$monthvalue/$mYear")

                    birthday = "$mYear/$monthvalue/$mDay"
                 }, year, month, day).show()
        }

        auth = FirebaseAuth.getInstance()
        firstname  = findViewById(R.id.txt_firstName)
        lastname = findViewById(R.id.txt_lastName)
        email = findViewById(R.id.txt_email)
        address = findViewById(R.id.txt_location)
        password = findViewById(R.id.txt_newPassword)
        retypePassword = findViewById(R.id.txt_retypePassword)

        cover = findViewById(R.id.signup_coverImage)
        prof = findViewById(R.id.signup_profImage)

        username = findViewById(R.id.txt_username)

        // A Google sign-up pre-fills the fields from the signed-in account and hides both password
        // layouts. The submit button then takes the signupWithGoogle path.
        if(provider=="Google"){
                firstname.setText(auth.currentUser?.displayName.toString())
                lastname.setText(auth.currentUser?.displayName.toString())
                email.setText(auth.currentUser?.email.toString())
                // This is kept so signupWithGoogle can store it as the avatar when no new profile
                // image is cropped.
                profURL = auth.currentUser?.photoUrl.toString()
                Glide.with(this).load(auth.currentUser?.photoUrl.toString()).into(prof)
                findViewById<TextInputLayout>(R.id.newPassword_Layout).visibility = View.GONE
                findViewById<TextInputLayout>(R.id.rePassword_Layout).visibility = View.GONE
        }


        // The sign-in button only closes this screen.
        val logInBtn = findViewById<ImageButton>(R.id.btn_signInPage)
        logInBtn.setOnClickListener{
            finish()
        }

        val signupBtn = findViewById<Button>(R.id.txt_signUp)
        signupBtn.setOnClickListener{

            // Sign-up is attempted only while the GPS provider is on. Otherwise the user is sent
            // to location settings and this screen closes, dropping everything typed.
            val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            if (manager.isProviderEnabled((LocationManager.GPS_PROVIDER))){
                // This only starts a new location request, and the sign-up call right after it
                // does not wait. The stored coordinates are whatever an earlier fix left in
                // myLatitude and myLongitude, or null.
                getCurrentLocation()
                if(provider=="Google"){
                    signupWithGoogle()
                } else {

                    signup()
                }
            }else{
                Toast.makeText(this@SignUpActivity, "Please turn on your location.", Toast.LENGTH_LONG).show()
                startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                finish()
            }
        }

        val coverBtn = findViewById<TextView>(R.id.signup_coverBtn)
        coverBtn.setOnClickListener {

           // The crop activity returns through onActivityResult. The cover crop has no fixed
           // aspect ratio.
           CropImage.activity()
               .setGuidelines(CropImageView.Guidelines.ON)
               .start(this)

            // Setting the flag after start() still comes before the result, which arrives only
            // once the crop activity has finished.
            isCover = true
        }

        val profileBtn = findViewById<TextView>(R.id.signup_profBtn)
        profileBtn.setOnClickListener {

            // The profile crop is locked to a square.
            CropImage.activity()
                .setGuidelines(CropImageView.Guidelines.ON)
                .setAspectRatio(1,1)
                .start(this)

            isCover = false
        }


    }

    /**
     * Only successful crop results that carry data are used. A cancelled crop leaves the previous
     * image, URI and flag unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if(requestCode== CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE && resultCode==Activity.RESULT_OK && data != null){
            val result = CropImage.getActivityResult(data)

            // The image is shown at once, but nothing is uploaded until a sign-up path has written
            // its user document.
            if(isCover==true){
                Glide.with(this).load(result.uri).into(cover)
                coverURI = result.uri
                isCoverUpload = true
            } else {
                Glide.with(this).load(result.uri).into(prof)
                profURI = result.uri
                isProfileUpload = true
            }
        }
    }

    /**
     * Reached after the request made in getLocation. Only the first result is checked, which
     * matches the single permission asked for there.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if(requestCode==REQUEST_PERMISSION_REQUEST_CODE && grantResults.isNotEmpty()){
            // When granted, the same GPS check as in getLocation runs before the first fix is
            // requested.
            if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
                val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
                if (manager.isProviderEnabled((LocationManager.GPS_PROVIDER))){
                    getCurrentLocation()
                }else{
                    Toast.makeText(this@SignUpActivity, "Please turn on your location.", Toast.LENGTH_LONG).show()
                    startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                    finish()
                }
            } else{
                // When denied, the screen closes after the message.
                Toast.makeText(this@SignUpActivity, "Please allow us to use your location" +
                        " to proceed to your registration.", Toast.LENGTH_LONG).show()
                finish()
            }
        }
    }

    /**
     * When fine location is missing, it requests it and leaves the next step to
     * onRequestPermissionsResult. When the permission is held, it checks GPS and asks for a fix
     * directly. Both routes close the screen when GPS is off.
     */
    private fun getLocation() {

        if(ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this@SignUpActivity, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),REQUEST_PERMISSION_REQUEST_CODE)
        }else{

            val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            if (manager.isProviderEnabled((LocationManager.GPS_PROVIDER))){
                getCurrentLocation()
            }else{
                Toast.makeText(this@SignUpActivity, "Please turn on your location.", Toast.LENGTH_LONG).show()
                startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                finish()
            }
        }
    }

    /**
     * Asks the fused location client for high-accuracy updates every 10000 ms, and no faster than
     * 5000 ms. The callback removes itself on its first result, so in effect this takes one fix.
     * Nothing is requested when neither fine nor coarse location is granted, and each call
     * registers a new callback.
     */
    @SuppressLint("MissingPermission")
    private fun getCurrentLocation() {

        val locationRequest = LocationRequest()
        locationRequest.interval = 10000
        locationRequest.fastestInterval = 5000
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY

        // Created with the device locale, so the address line comes back in that locale's
        // language.
        val geocoder = Geocoder(this@SignUpActivity, Locale.getDefault())

        if(ActivityCompat.checkSelfPermission(this@SignUpActivity,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this@SignUpActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            return
        }

        // Callbacks are delivered on the main looper, which lets the handler write the address box
        // directly.
        LocationServices.getFusedLocationProviderClient(this@SignUpActivity).requestLocationUpdates(locationRequest, object: LocationCallback(){
            override fun onLocationResult(locationResult: LocationResult?) {
                super.onLocationResult(locationResult)
                // Only a single fix is needed
                LocationServices.getFusedLocationProviderClient(this@SignUpActivity).removeLocationUpdates(this)

                // A null or empty result changes nothing. Because the callback has already been
                // removed, no further fix follows.
                if(locationResult!=null && locationResult.locations.size>0){

                    // The last entry is used, so with three locations locIndex is 2.
                    val locIndex = locationResult.locations.size-1
                    val latitude = locationResult.locations[locIndex].latitude
                    val longitude = locationResult.locations[locIndex].longitude

                    // Stored as strings, e.g. 14.5995 becomes "14.5995", and turned back into
                    // Double when the user record is written.
                    myLatitude = latitude.toString()
                    myLongitude = longitude.toString()

                    // This runs on the main looper and asks for at most one address. With no
                    // network or no address known, the box keeps its text.
                    val listAddresses : List<Address>? = try { geocoder.getFromLocation(latitude, longitude, 1) } catch (e: IOException) { null }

                    // Only the first address line is used. A null list, an empty list or a null
                    // line leaves the box as it was.
                    val originaddress = listAddresses?.firstOrNull()?.getAddressLine(0)
                    if (originaddress != null) address.setText(originaddress)

                }
            }

        }, Looper.getMainLooper())


    }

    /**
     * Email and password sign-up. After the field checks it chains asynchronous steps, each
     * started only when the one before succeeded: create the auth account, set its display name to
     * the first name, send the verification email, then write the user document. A failure
     * anywhere in the chain shows a message and dismisses the progress dialog. Image uploads and
     * the settings document follow the user document write.
     */
    private fun signup() {

        // Fields are checked in this order, and the first blank one stops sign-up with one shared
        // message. The username is not checked, since a blank one is stored as null.
        if(firstname.text.isNullOrBlank()){
            Toast.makeText(this@SignUpActivity, "Please fill in missing fields.", Toast.LENGTH_SHORT).show()
            return
        }
        else if(lastname.text.isNullOrBlank()){
            Toast.makeText(this@SignUpActivity, "Please fill in missing fields.", Toast.LENGTH_SHORT).show()
            return
        }
        else if(email.text.isNullOrBlank()){
            Toast.makeText(this@SignUpActivity, "Please fill in missing fields.", Toast.LENGTH_SHORT).show()
            return
        }
        else if(password.text.isNullOrBlank()){
            Toast.makeText(this@SignUpActivity, "Please fill in missing fields.", Toast.LENGTH_SHORT).show()
            return
        }
        else if(retypePassword.text.isNullOrBlank()){
            Toast.makeText(this@SignUpActivity, "Please fill in missing fields.", Toast.LENGTH_SHORT).show()
            return
        }
        else if(gender.isNullOrBlank()){
            Toast.makeText(this@SignUpActivity, "Please fill in missing fields.", Toast.LENGTH_SHORT).show()
            return
        }
        else if(birthday.isNullOrBlank()){
            Toast.makeText(this@SignUpActivity, "Please fill in missing fields.", Toast.LENGTH_SHORT).show()
            return
        }
        else if(address.text.isNullOrBlank()){
            Toast.makeText(this@SignUpActivity, "Please fill in missing fields.", Toast.LENGTH_SHORT).show()
            return
        }

        // The match check runs only once every field is filled. On a mismatch nothing is sent and
        // no progress dialog appears.
        if(password.text.toString() != retypePassword.text.toString()){
            Toast.makeText(this, "Password not matched.", Toast.LENGTH_SHORT).show()
        } else {
            val progressBar = ProgressDialog(this)
            progressBar.setMessage("Creating Account, please wait...")
            progressBar.show()

            // The listener is bound to this activity, so the Tasks API drops it when the activity
            // stops.
            auth.createUserWithEmailAndPassword(email.text.toString(), password.text.toString())
                .addOnCompleteListener(this) { task ->
                    if (task.isSuccessful) {

                        // The !! below relies on createUserWithEmailAndPassword having signed in
                        // the new account as currentUser.
                        val user = auth.currentUser
                        val profileUpdates = UserProfileChangeRequest.Builder()
                            .setDisplayName(firstname.text.toString())
                            .build()

                        user!!.updateProfile(profileUpdates).addOnCompleteListener(object : OnCompleteListener<Void> {
                                    override fun onComplete(task: Task<Void>) {
                                        if (task.isSuccessful) {

                                            user.sendEmailVerification().addOnCompleteListener { verifyTask ->
                                                if (verifyTask.isSuccessful) {
                                                    Toast.makeText(this@SignUpActivity, "Email Verification Sent", Toast.LENGTH_SHORT).show()

                                                    val database = FirebaseFirestore.getInstance()

                                                    // signupWithGoogle writes the same record shape. A
                                                    // blank username becomes null, and latitude and
                                                    // longitude are null when no fix has arrived. Avatar
                                                    // and cover start null and are filled by the uploads
                                                    // below, and timestamp is set by the server.
                                                    val userdata = hashMapOf(
                                                        "firstname" to firstname.text.toString(),
                                                        "lastname" to lastname.text.toString(),
                                                        "email" to email.text.toString(),
                                                        "address" to address.text.toString(),
                                                        "gender" to gender,
                                                        "birthday" to Timestamp(Date(birthday)),
                                                        "status" to "member",
                                                        "username" to if (username.text.toString().isNullOrBlank()) null else username.text.toString(),
                                                        "bio" to null,
                                                        "avatar" to null,
                                                        "cover" to null,
                                                        "fcmToken" to null,
                                                        "latitude" to myLatitude?.toDouble(),
                                                        "longitude" to myLongitude?.toDouble(),
                                                        "timestamp" to FieldValue.serverTimestamp())

                                                    // The document id is the auth uid, which ties the
                                                    // record to the account and lets the later update
                                                    // calls find it.
                                                    database.collection("users").document(user.uid)
                                                        .set(userdata).addOnSuccessListener(object: OnSuccessListener<Void>{
                                                            override fun onSuccess(p0: Void?) {
                                                                Toast.makeText(
                                                                    this@SignUpActivity,
                                                                    "Registered successfully.",
                                                                    Toast.LENGTH_SHORT
                                                                ).show()

                                                                // Each upload is started and left running. Neither
                                                                // the settings write nor the dialog below waits for
                                                                // it.
                                                                if (isCoverUpload) {

                                                                    val storageRef = FirebaseStorage.getInstance().getReference("Avatars")
                                                                    val fileRef = storageRef.child(user.uid + "_profilePic_" + System.currentTimeMillis() + ".jpg")

                                                                    fileRef.putFile(coverURI)
                                                                        .addOnFailureListener(object :
                                                                            OnFailureListener {
                                                                            override fun onFailure(e: Exception) {
                                                                                progressBar.dismiss()
                                                                                Toast.makeText(this@SignUpActivity, "Failed to upload, please check your internet connection and try again.", Toast.LENGTH_SHORT).show()
                                                                            }
                                                                        })
                                                                        .addOnSuccessListener(object :
                                                                            OnSuccessListener<UploadTask.TaskSnapshot> {
                                                                            // This runs only when the upload succeeded, so the
                                                                            // document update below never names a missing file.
                                                                            override fun onSuccess(p0: UploadTask.TaskSnapshot?) {

                                                                                // The document stores the string form of the storage
                                                                                // reference.
                                                                                database.collection("users").document(user.uid)
                                                                                    .update("cover", fileRef.toString())
                                                                                    .addOnSuccessListener(object : OnSuccessListener<Void> {
                                                                                        override fun onSuccess(p0: Void?) {

                                                                                        }

                                                                                    })
                                                                                    .addOnFailureListener(object : OnFailureListener {
                                                                                        override fun onFailure(p0: java.lang.Exception) {
                                                                                            Toast.makeText(this@SignUpActivity, "Failed to update Cover Picture.", Toast.LENGTH_SHORT).show()
                                                                                        }

                                                                                    })

                                                                            }
                                                                        })
                                                                }

                                                                // The profile image takes the same route as the
                                                                // cover and lands in the avatar field.
                                                                if (isProfileUpload) {

                                                                    val storageRef = FirebaseStorage.getInstance().getReference("Avatars")
                                                                    val fileRef = storageRef.child(user.uid + "_profilePic_" + System.currentTimeMillis() + ".jpg")

                                                                    fileRef.putFile(profURI)
                                                                        .addOnFailureListener(object :
                                                                            OnFailureListener {
                                                                            override fun onFailure(e: Exception) {
                                                                                progressBar.dismiss()
                                                                                Toast.makeText(this@SignUpActivity, "Failed to upload, please try again.", Toast.LENGTH_SHORT).show()
                                                                            }
                                                                        })
                                                                        .addOnSuccessListener(object :
                                                                            OnSuccessListener<UploadTask.TaskSnapshot> {
                                                                            override fun onSuccess(p0: UploadTask.TaskSnapshot?) {

                                                                                database.collection("users").document(user.uid)
                                                                                    .update("avatar", fileRef.toString())
                                                                                    .addOnSuccessListener(object : OnSuccessListener<Void> {
                                                                                        override fun onSuccess(p0: Void?) {

                                                                                        }

                                                                                    })
                                                                                    .addOnFailureListener(object : OnFailureListener {
                                                                                        override fun onFailure(p0: java.lang.Exception) {
                                                                                            Toast.makeText(this@SignUpActivity, "Failed to update Profile Picture.", Toast.LENGTH_SHORT).show()
                                                                                        }

                                                                                    })

                                                                            }
                                                                        })
                                                                }

                                                                // This is called ahead of the dialog's auth.signOut()
                                                                // because createDefaultSettings reads
                                                                // auth.currentUser.
                                                                createDefaultSettings(address.text.toString())

                                                                // The progress dialog closes here, possibly before
                                                                // the uploads end. Their failure handlers call
                                                                // dismiss again.
                                                                progressBar.dismiss()
                                                                // The dialog's button is the way forward from here:
                                                                // it signs out and opens the sign-in screen.
                                                                AlertDialog.Builder(this@SignUpActivity)
                                                                    .setTitle("Account")
                                                                    .setMessage("Your account was successfully created. Please check your email and verify your account before signing in.")
                                                                    .setPositiveButton("Okay",
                                                                        object : DialogInterface.OnClickListener {
                                                                            override fun onClick(
                                                                                p0: DialogInterface?,
                                                                                p1: Int
                                                                            ) {
                                                                                // Signing out here, not while the uploads and writes
                                                                                // above are pending, forces a fresh sign-in after
                                                                                // the email has been verified.
                                                                                auth.signOut()
                                                                                // finish only marks the activity as finishing, so
                                                                                // the startActivity call after it still runs.
                                                                                finish()
                                                                                startActivity(Intent(this@SignUpActivity, SignInActivity::class.java))
                                                                            }
                                                                        })
                                                                    .show()

                                                            }

                                                        }).addOnFailureListener(object : OnFailureListener {
                                                            // A failed document write comes after the auth
                                                            // account was created and verification sent. Only
                                                            // the message and the dismiss happen here.
                                                            override fun onFailure(p0: java.lang.Exception) {
                                                                Toast.makeText(this@SignUpActivity, "Register unsuccessful. Please try again.", Toast.LENGTH_SHORT).show()
                                                                progressBar.dismiss()
                                                            }
                                                        })
                                                } else {
                                                    // Verification failed to send. The account exists,
                                                    // but no document is written.
                                                    Toast.makeText(this@SignUpActivity, "Register unsuccessful. Please try again.", Toast.LENGTH_SHORT).show()
                                                    progressBar.dismiss()
                                                }
                                            }
                                        } else {
                                            // The display name update failed, and the later steps
                                            // are skipped.
                                            Toast.makeText(this@SignUpActivity, "Register unsuccessful. Please try again.", Toast.LENGTH_SHORT).show()
                                            progressBar.dismiss()
                                        }
                                    }
                                })

                    } else {
                        // If account creation fails, display a message to the user.
                        Toast.makeText(
                            this@SignUpActivity,
                            "Register unsuccessful. Please try again.",
                            Toast.LENGTH_SHORT
                        ).show()
                        progressBar.dismiss()
                    }
                }

        }
    }

    /**
     * Sign-up for a user already signed in through Google. Since the account exists, it writes the
     * same document as signup straight away, then handles the images and settings. Unlike signup,
     * it does not sign out and goes on to the home screen.
     */
    private fun signupWithGoogle() {

        // These are the same checks as signup minus the two password fields, which are hidden on
        // this path.
        if(firstname.text.isNullOrBlank()){
            Toast.makeText(this@SignUpActivity, "Please fill in missing fields.", Toast.LENGTH_SHORT).show()
            return
        }
        else if(lastname.text.isNullOrBlank()){
            Toast.makeText(this@SignUpActivity, "Please fill in missing fields.", Toast.LENGTH_SHORT).show()
            return
        }
        else if(email.text.isNullOrBlank()){
            Toast.makeText(this@SignUpActivity, "Please fill in missing fields.", Toast.LENGTH_SHORT).show()
            return
        }
        else if(gender.isNullOrBlank()){
            Toast.makeText(this@SignUpActivity, "Please fill in missing fields.", Toast.LENGTH_SHORT).show()
            return
        }
        else if(birthday.isNullOrBlank()){
            Toast.makeText(this@SignUpActivity, "Please fill in missing fields.", Toast.LENGTH_SHORT).show()
            return
        }
        else if(address.text.isNullOrBlank()){
            Toast.makeText(this@SignUpActivity, "Please fill in missing fields.", Toast.LENGTH_SHORT).show()
            return
        }

        val progressBar = ProgressDialog(this)
        progressBar.setMessage("Creating Account, please wait...")
        progressBar.show()

        val userdata = hashMapOf(
            "firstname" to firstname.text.toString(),
            "lastname" to lastname.text.toString(),
            "email" to email.text.toString(),
            "address" to address.text.toString(),
            "gender" to gender,
            "birthday" to Timestamp(Date(birthday)),
            "status" to "member",
            "username" to if (username.text.toString().isNullOrBlank()) null else username.text.toString(),
            "bio" to null,
            "avatar" to null,
            "cover" to null,
            "fcmToken" to null,
            "latitude" to myLatitude?.toDouble(),
            "longitude" to myLongitude?.toDouble(),
            "timestamp" to FieldValue.serverTimestamp())

        val ref = FirebaseFirestore.getInstance().collection("users")

        // The !! assumes the Google sign-in still holds. With no current user this throws before
        // any write.
        ref.document(auth.currentUser!!.uid).set(userdata)
            .addOnSuccessListener (object : OnSuccessListener<Void> {
                override fun onSuccess(p0: Void?) {

                    // A cropped profile image takes the place of the account photo. Without one,
                    // the else branch stores profURL from onCreate as the avatar.
                    if (isProfileUpload) {

                        val storageRef = FirebaseStorage.getInstance().getReference("Avatars")
                        val user = auth.currentUser
                        val fileRef = storageRef.child(user!!.uid + "_profilePic_" + System.currentTimeMillis() + ".jpg")

                        fileRef.putFile(profURI)
                            .addOnFailureListener(object :
                                OnFailureListener {
                                override fun onFailure(e: Exception) {
                                    progressBar.dismiss()
                                    Toast.makeText(this@SignUpActivity, "Failed to upload. Please try again.", Toast.LENGTH_SHORT).show()
                                }
                            })
                            .addOnSuccessListener(object :
                                OnSuccessListener<UploadTask.TaskSnapshot> {
                                override fun onSuccess(p0: UploadTask.TaskSnapshot?) {

                                    ref.document(auth.currentUser!!.uid)
                                        .update("avatar", fileRef.toString())
                                        .addOnSuccessListener(object : OnSuccessListener<Void> {
                                            override fun onSuccess(p0: Void?) {

                                            }

                                        })
                                        .addOnFailureListener(object : OnFailureListener {
                                            override fun onFailure(p0: java.lang.Exception) {
                                                Toast.makeText(this@SignUpActivity, "Failed to update Profile Picture.", Toast.LENGTH_SHORT).show()
                                            }

                                        })

                                }
                            })
                    } else {
                        // Keep the photo from the Google account as avatar

                        ref.document(auth.currentUser!!.uid)
                            .update("avatar", profURL)
                            .addOnSuccessListener(object : OnSuccessListener<Void> {
                                override fun onSuccess(p0: Void?) {

                                }

                            })
                            .addOnFailureListener(object : OnFailureListener {
                                override fun onFailure(p0: java.lang.Exception) {
                                    Toast.makeText(this@SignUpActivity, "Failed to update Profile Picture.", Toast.LENGTH_SHORT).show()
                                }

                            })
                    }

                    // The cover upload is independent of the avatar branch above and may finish
                    // before or after it.
                    if (isCoverUpload) {

                        val storageRef = FirebaseStorage.getInstance().getReference("Avatars")
                        val user = auth.currentUser
                        val fileRef = storageRef.child(user!!.uid + "_profilePic_" + System.currentTimeMillis() + ".jpg")

                        fileRef.putFile(coverURI)
                            .addOnFailureListener(object :
                                OnFailureListener {
                                override fun onFailure(e: Exception) {
                                    progressBar.dismiss()
                                    Toast.makeText(this@SignUpActivity, "Failed to upload. Please try again.", Toast.LENGTH_SHORT).show()
                                }
                            })
                            .addOnSuccessListener(object :
                                OnSuccessListener<UploadTask.TaskSnapshot> {
                                override fun onSuccess(p0: UploadTask.TaskSnapshot?) {

                                    ref.document(auth.currentUser!!.uid)
                                        .update("cover", fileRef.toString())
                                        .addOnSuccessListener(object : OnSuccessListener<Void> {
                                            override fun onSuccess(p0: Void?) {

                                            }

                                        })
                                        .addOnFailureListener(object : OnFailureListener {
                                            override fun onFailure(p0: java.lang.Exception) {
                                                Toast.makeText(this@SignUpActivity, "Failed to update Cover Picture.", Toast.LENGTH_SHORT).show()
                                            }

                                        })

                                }
                            })
                    }

                    // Runs while uploads may still be pending. It needs a current user, which this
                    // path keeps because it never signs out.
                    createDefaultSettings(address.text.toString())

                    // The dialog's button opens the home screen and closes this one, and no
                    // sign-out happens on this path.
                    progressBar.dismiss()
                    AlertDialog.Builder(this@SignUpActivity)
                        .setTitle("Account")
                        .setMessage("Your account was successfully created. Please take note that you can only sign in using Google OAuth. If you want to connect your email, please let us know by sending us an email at support@mail.example.")
                        .setPositiveButton("Okay",
                            object : DialogInterface.OnClickListener {
                                override fun onClick(
                                    p0: DialogInterface?,
                                    p1: Int
                                ) {
                                    finish()
                                    startActivity(Intent(this@SignUpActivity, MainHomepageActivity::class.java))
                                }
                            })
                        .show()
                }

            })
            .addOnFailureListener(object : OnFailureListener {
                override fun onFailure(p0: java.lang.Exception) {
                    Toast.makeText(this@SignUpActivity, "Something went wrong. Please check your internet connection and try again.", Toast.LENGTH_SHORT).show()
                    progressBar.dismiss()
                }

            })

    }

    /**
     * The address text is split on commas, and the code expects at least three parts. For "A, B,
     * C, D" the city becomes " B, C" and the country becomes " D", each keeping the space that
     * followed its comma, so the city reads as it does in the address. With fewer than three parts
     * the index 2 lookup throws.
     */
    fun createDefaultSettings(location: String){
        // A single comma-free address gives one element, so the index 1 lookup below throws first.
        val chopLocation = location.split(",").toTypedArray()

        val ref = FirebaseFirestore.getInstance().collection("usersSettings")

        // Country is the last part, so with exactly three parts it repeats the city's second half:
        // "A, B, C" gives city " B, C" and country " C". initialCountry is always "PH" and
        // countryID starts null.
        val data = mapOf(
            "city" to chopLocation[1] + "," + chopLocation[2],
            "country" to chopLocation[chopLocation.size-1],
            "initialCountry" to "PH",
            "countryID" to null
        )

        // The write replaces any settings document under the uid. It has no listeners, so a
        // failure shows nothing to the user.
        ref.document(auth.currentUser!!.uid).set(data)

    }

    /**
     * Click handler for the three gender radio buttons. It takes a plain View and does nothing for
     * other view types. gender changes only when the clicked button ends up checked, and any other
     * id leaves gender as it was.
     */
    fun onRadioButtonClicked(view: View){
        if(view is RadioButton){
            val checked = view.isChecked

            when(view.id){
                R.id.btn_radio_male -> {
                    if(checked){
                        gender = "male"
                    }
                }
                R.id.btn_radio_female ->{
                    if(checked){
                        gender = "female"
                    }
                }
                R.id.btn_radio_ratherNotSay ->{
                    if(checked){
                        gender = "rather not say"
                    }
                }
            }
        }
    }

}
