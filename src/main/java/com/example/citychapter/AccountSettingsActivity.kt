/*
 * Shows and edits the signed-in user's profile. On create it reads the users/{uid} document from
 * Firestore into the form. One save button then sends changed text fields, a picked birthday, a
 * new email, cropped avatar and cover uploads and a new password, each as its own asynchronous
 * call with its own success or failure message. Image picks pass through the cropper into
 * onActivityResult, which stores the Uri and raises a flag that the next save consumes, and the
 * password boxes are enabled only after a reauthentication dialog succeeds. The location button
 * gets fine location permission, directly or through onRequestPermissionsResult, then takes one
 * fused location fix and reverse-geocodes it into the address box.
 */
package com.example.citychapter

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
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
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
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
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.Timestamp
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Holds as fields the state shared between onCreate's listeners, onActivityResult and the location
 * callback; the other form views stay locals captured by the click listeners.
 */
class AccountSettingsActivity : AppCompatActivity() {

    /**
     * Set from FirebaseAuth.currentUser with !!, so the activity requires a signed-in user and
     * throws if none exists.
     */
    private lateinit var user : FirebaseUser
    /**
     * Points at the "Avatars" folder; profile and cover uploads both go under it and differ only
     * by their file name infix.
     */
    private lateinit var storageRef: StorageReference
    private lateinit var database: FirebaseFirestore
    /**
     * Assigned only in onActivityResult, in the same branch that sets isProfileChanged; save reads
     * it only when that flag is true, so it is never read before assignment.
     */
    private lateinit var profileUri: Uri
    private lateinit var coverUri: Uri
    private lateinit var avatarImage: ImageView
    private lateinit var coverImage: ImageView
    private lateinit var location: TextInputEditText

    /**
     * Raised when a crop result arrives and cleared when save starts the upload; isCoverChanged
     * works the same way for the cover.
     */
    private var isProfileChanged: Boolean = false
    private var isCoverChanged: Boolean = false
    /**
     * Set by whichever edit button was tapped, just before the cropper starts, so onActivityResult
     * knows which image the result belongs to.
     */
    private var isProfileSelected = false
    /**
     * True only after reauthenticateAndRetrieveData succeeds; save reads it to decide whether to
     * look at the password boxes.
     */
    private var isPasswordReauthenticated = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.account_settings)
        user = FirebaseAuth.getInstance().currentUser!!
        storageRef = FirebaseStorage.getInstance().getReference("Avatars")
        database = FirebaseFirestore.getInstance()


        avatarImage = findViewById(R.id.img_profile_photo)
        coverImage = findViewById(R.id.profile_cover)
        val displayName = findViewById<TextView>(R.id.profile_name)
        val username = findViewById<TextView>(R.id.txt_username)
        val firstname = findViewById<TextInputEditText>(R.id.txt_firstName)
        val lastname = findViewById<TextInputEditText>(R.id.txt_lastName)
        val birthday = findViewById<TextInputEditText>(R.id.txt_birthday)
                location = findViewById<TextInputEditText>(R.id.txt_location)
        val bio = findViewById<TextInputEditText>(R.id.txt_bio)
        val emailAdd = findViewById<TextInputEditText>(R.id.txt_email)
        val password = findViewById<TextInputEditText>(R.id.txt_new_password)
        val rePassword = findViewById<TextInputEditText>(R.id.txt_retype_password)
        val checkBoxPassword = findViewById<CheckBox>(R.id.checkBox)
        val usernameEdit = findViewById<TextInputEditText>(R.id.txt_username_edit)


        // These locals hold the values as loaded; the fetch listener assigns them, and save
        // compares the form against them to decide whether the details update runs.
        var emailCopy: String = ""
        var bioCopy = ""
        var firstnameCopy = ""
        var lastnameCopy = ""
        var birthdayCopy = ""
        var locationCopy = ""
        var usernameCopy = ""


        // The read is asynchronous, so the form fills in after onCreate returns; on failure the
        // boxes keep their layout defaults and only a toast appears.
        database.collection("users").document(user.uid).get().addOnSuccessListener(OnSuccessListener<DocumentSnapshot> { document ->
            if (document.get("birthday").toString() != "null") {
                // A present birthday is read as a Timestamp; the !! requires the field to hold
                // that type.
                val timestamp = document.getTimestamp("birthday")!!
                val seconds = timestamp.seconds
                val nanos = timestamp.nanoseconds
                // For example, 946684800 seconds and 500000000 nanoseconds become 946684800000 +
                // 500 = 946684800500 milliseconds.
                val milliSeconds = (seconds * 1000 + nanos / 1000000)
                // Produces zero-padded text such as 03/05/2000, while the date picker writes
                // 3/5/2000, so picking the same date again still differs from birthdayCopy.
                val formatter = SimpleDateFormat("MM/dd/yyyy")
                val dateString = formatter.format(milliSeconds)

                birthday.setText(dateString)
            }
            if (document.get("address").toString() != "null") {
                location.setText(document.get("address").toString())
            }
            if (document.get("bio").toString() != "null") {
                bio.setText(document.get("bio").toString())
            }
            // Unlike the other fields, this tests the raw value against null, not its text.
            if (document.get("avatar") != null)  {
                try {
                    val profilePicRef = FirebaseStorage.getInstance().getReferenceFromUrl(document.get("avatar").toString())
                    // The download URL resolves asynchronously, and Glide loads it only when it
                    // arrives.
                    profilePicRef.downloadUrl.addOnSuccessListener {
                        Glide.with(this)
                                .load(it)
                                .into(avatarImage)
                    }
                } catch (e: IllegalArgumentException) {
                    Log.e("ACCOUNTSETTINGS", e.toString())
                    Glide.with(this)
                            .load(document.get("avatar").toString())
                            .into(avatarImage)
                }
            }
            if (document.get("cover").toString() != "null") {
                try {
                    // Same two-way handling as the avatar: a storage URL is resolved to a download
                    // URL, and anything else is loaded directly.
                    val coverPicRef = FirebaseStorage.getInstance().getReferenceFromUrl(document.get("cover").toString())
                    coverPicRef.downloadUrl.addOnSuccessListener {
                        Glide.with(this)
                                .load(it)
                                .into(coverImage)
                    }
                } catch (e: IllegalArgumentException) {
                    Log.e("ACCOUNTSETTINGS", e.toString())
                    Glide.with(this)
                            .load(document.get("cover").toString())
                            .into(coverImage)
                }
            }

            // The name boxes are filled only when at least one of the two names is present;
            // otherwise the header shows placeholder text and the boxes stay as laid out.
            if (document.get("firstname").toString() == "null" && document.get("lastname").toString() == "null"){
                displayName.setText("???")
            } else {
                displayName.setText(document.get("firstname").toString() + " " + document.get("lastname").toString())
                firstname.setText(document.get("firstname").toString())
                lastname.setText(document.get("lastname").toString())
            }

            // A present username fills both the header label and the editable box; the box's text
            // becomes usernameCopy below.
            if (document.get("username").toString() != "null") {
                username.setText(document.get("username").toString())
                usernameEdit.setText(document.get("username").toString())
            } else {
                username.setText("???")
            }

            // The email is written without the "null" test the other fields use.
            emailAdd.setText(document.get("email").toString())

            // These copies are filled only once the fetch succeeds; until then they stay empty, so
            // a save before the load finishes compares the fields against empty strings. Each copy
            // is the text its box was just given, so an unchanged box equals its copy.
            emailCopy = document.get("email").toString()
            bioCopy = bio.text.toString()
            firstnameCopy = firstname.text.toString()
            lastnameCopy = lastname.text.toString()
            birthdayCopy = birthday.text.toString()
            locationCopy = location.text.toString()
            usernameCopy = usernameEdit.text.toString()
        })
                .addOnFailureListener {
                    Toast.makeText(this, "Failed to get user information", Toast.LENGTH_SHORT).show()
                }

        // Leaves without saving; pending edits and picked images are dropped.
        val backBtn = findViewById<ImageButton>(R.id.btn_meetupsPage)
        backBtn.setOnClickListener {
            finish()
        }

        val editAvatarBtn = findViewById<ImageButton>(R.id.btn_edit_profile_photo)
        editAvatarBtn.setOnClickListener {
            isProfileSelected = true
            // The avatar crop is locked to a 1:1 square; the cover crop below has no fixed ratio.
            CropImage.activity().setGuidelines(CropImageView.Guidelines.ON).setAspectRatio(1, 1).start(this)
        }

        val editCoverBtn = findViewById<ImageButton>(R.id.btn_edit_cover_photo)
        editCoverBtn.setOnClickListener {
            isProfileSelected = false
            CropImage.activity().setGuidelines(CropImageView.Guidelines.ON).start(this)
        }

        val selectDateBtn = findViewById<ImageButton>(R.id.btn_birthday)
        // Stays null until a date is picked, and save sends the birthday only when it is set, so a
        // loaded but untouched birthday is not rewritten.
        var timestampBday : Timestamp? = null
        var isBdayTimestampValid = true
        // The picker opens on today's date.
        val c: Calendar = Calendar.getInstance()
        val year = c.get(Calendar.YEAR)
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)

        selectDateBtn.setOnClickListener {
            val datePicker = DatePickerDialog(

                    this,
                    { view, mYear, mMonth, mDay ->
                        birthday.setText("${mMonth + 1}/$mDay/$mYear")
                        try {
                            // The same date is rebuilt as year/month/day text, here "2000/3/5",
                            // and parsed by the Date string constructor, which throws
                            // IllegalArgumentException on text it cannot parse.
                            timestampBday = Timestamp(Date("$mYear/${mMonth + 1}/$mDay"))
                        } catch (e: IllegalArgumentException) {
                            isBdayTimestampValid = false
                        }
                    },
                    year,
                    month,
                    day
            )
            datePicker.show()
        }

        val locationBtn = findViewById<ImageButton>(R.id.btn_location)
        // A warning dialog comes first; only Proceed starts the permission and location flow in
        // getLocation.
        locationBtn.setOnClickListener {
            AlertDialog.Builder(this)
                    .setTitle("Warning")
                    .setMessage("Sadly, the Google Map Integration is not yet supported. We will inform you once it is available. Please visit our website at website.example. Thank you!")
                    .setPositiveButton("Proceed") { dialog, which ->
                        getLocation()
                    }
                    .setNegativeButton("Cancel") { dialog, which ->

                    }.show()
        }

        // Checking the box opens a reauthentication dialog; unchecking, in code or by the user,
        // fires this listener with b false and disables both password boxes.
        checkBoxPassword.setOnCheckedChangeListener { compoundButton, b ->
            if(b){
                val builder = AlertDialog.Builder(this)
                val view = View.inflate(this, R.layout.confirm_account_settings, null)
                builder.setView(view)
                // Not cancelable, so the dialog closes only through one of its two buttons, each
                // of which settles the box and the flag.
                builder.setCancelable(false)
                val dialog = builder.create()
                dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
                dialog.show()

                val logoutBtnDialog = view.findViewById<Button>(R.id.btn_cancel_account_settings)
                logoutBtnDialog.setOnClickListener {
                    password.isEnabled = false
                    rePassword.isEnabled = false
                    // Unchecking here fires the listener again with b false, which disables the
                    // boxes a second time.
                    checkBoxPassword.isChecked = false
                    isPasswordReauthenticated = false
                    dialog.dismiss()
                }

                val continueBtnDialog = view.findViewById<Button>(R.id.btn_continue_account_settings)
                continueBtnDialog.setOnClickListener {
                    val oldPassword = view.findViewById<TextInputEditText>(R.id.txt_confirm_password)

                    if(oldPassword.text.isNullOrBlank()) {
                        Toast.makeText(this, "Password cannot be blank", Toast.LENGTH_SHORT).show()
                    } else {
                        // Builds an email credential from the account's current email and the
                        // typed current password; the new password can be set only after this
                        // succeeds.
                        val credential = EmailAuthProvider.getCredential(user.email.toString(), oldPassword.text.toString())
                        user.reauthenticateAndRetrieveData(credential).addOnSuccessListener {
                            password.isEnabled = true
                            rePassword.isEnabled = true
                            isPasswordReauthenticated = true
                            dialog.dismiss()
                        }.addOnFailureListener{
                            Toast.makeText(this, "Password is incorrect. Please try again.", Toast.LENGTH_LONG).show()
                            password.isEnabled = false
                            rePassword.isEnabled = false
                            checkBoxPassword.isChecked = false
                            isPasswordReauthenticated = false
                            dialog.dismiss()
                        }
                    }
                }

            } else {
                password.isEnabled = false
                rePassword.isEnabled = false
            }
        }

        val saveBtn = findViewById<Button>(R.id.btn_saveAccountSettings)
        // Each part of the save is decided on its own: the details update depends on validation
        // and change checks, while the email, image and password steps run after it whatever its
        // outcome.
        saveBtn.setOnClickListener {
            val firstnameTxt = firstname.text.toString()
            val lastnameTxt = lastname.text.toString()
            val birthdayTxt = birthday.text.toString()
            val addressTxt = location.text.toString()
            val bioTxt = bio.text.toString()
            val userNameTxt = usernameEdit.text.toString()

            // First name, last name, birthday and address are required; bio and username may be
            // left blank.
            if(firstnameTxt.isBlank() || lastnameTxt.isBlank() || birthdayTxt.isBlank()
                    || addressTxt.isBlank()) {
                AlertDialog.Builder(this)
                        .setTitle("Error")
                        .setMessage("Please fill up all fields.")
                        .setPositiveButton("Okay") { dialog, which ->

                        }.show()
            } else if(
                    firstnameTxt != firstnameCopy ||
                    lastnameTxt != lastnameCopy ||
                    birthdayTxt != birthdayCopy ||
                    addressTxt != locationCopy ||
                    bioTxt != bioCopy ||
                    userNameTxt != usernameCopy) {
                // The birthday goes in its own update call, so it can succeed or fail apart from
                // the other fields and reports its own failure.
                if(timestampBday != null) {
                    database.collection("users").document(user.uid).update("birthday", timestampBday).addOnFailureListener {
                        Toast.makeText(this, "Failed to update birthday.", Toast.LENGTH_SHORT).show()
                    }
                }

                // Sends all five details together, whether or not each one changed; a blank
                // username is stored as null.
                database.collection("users").document(user.uid).update(mapOf(
                        "firstname" to firstnameTxt,
                        "lastname" to lastnameTxt,
                        "address" to addressTxt,
                        "bio" to bioTxt,
                        "username" to if (userNameTxt.isBlank()) null else userNameTxt
                )).addOnSuccessListener {
                    AlertDialog.Builder(this)
                            .setTitle("Account > Details")
                            .setMessage("Account Details has been updated successfully.")
                            .setPositiveButton("Okay") { dialog, which ->

                            }.show()
                }.addOnFailureListener{
                    AlertDialog.Builder(this)
                            .setTitle("Error: Account > Details")
                            .setMessage("Failed to update email details. Please check your internet connection and try again. If you see this error toomany times, please report this issue on support@mail.example")
                            .setPositiveButton("Okay") { dialog, which ->

                            }.show()
                }

            }

            // Compared with the loaded email, or with the last new email whose verification was
            // sent; this runs even when the details validation above fails.
            if(emailCopy != emailAdd.text.toString()){
                val newEmail = emailAdd.text.toString()
                // changeEmail returns the verification task itself, so the copy moves to the new
                // email once the verification email is sent, regardless of the later Firestore
                // write.
                changeEmail(newEmail).addOnSuccessListener { emailCopy = newEmail }
            }

            // Each flag is cleared when its upload starts, so a later save sends only new picks.
            if(isProfileChanged) {
                isProfileChanged = false
                val progressBar = ProgressDialog(this)
                progressBar.setMessage("Uploading profile, please wait...")
                progressBar.show()
                // Each upload gets a new timestamped name, for example
                // uid_profilePic_1234567890.jpg, so earlier uploads are not overwritten.
                val profileRef = storageRef.child(user.uid + "_profilePic_" + System.currentTimeMillis().toString() + ".jpg")
                profileRef.putFile(profileUri).addOnFailureListener {
                    progressBar.dismiss()
                    Toast.makeText(this, "Failed to upload. Please try again.", Toast.LENGTH_SHORT).show()
                }.addOnSuccessListener {
                    Toast.makeText(this, "Image uploaded successfully.", Toast.LENGTH_SHORT).show()
                    database.collection("users").document(user.uid).update("avatar", profileRef.toString()).addOnSuccessListener {
                        Toast.makeText(this, "Profile Picture updated.", Toast.LENGTH_SHORT).show()
                    }.addOnFailureListener {
                        Toast.makeText(this, "Failed to update Profile Picture.", Toast.LENGTH_SHORT).show()
                    }
                    // The progress dialog closes as soon as the Firestore write is started,
                    // without waiting for its result.
                    progressBar.dismiss()
                }
            }

            // Mirrors the avatar upload, using coverUri, the coverPic name infix and the cover
            // field.
            if(isCoverChanged){
                isCoverChanged = false
                val progressBar = ProgressDialog(this)
                progressBar.setMessage("Uploading cover, please wait...")
                progressBar.show()
                val coverRef = storageRef.child(user.uid + "_coverPic_" + System.currentTimeMillis().toString() + ".jpg")
                coverRef.putFile(coverUri).addOnFailureListener {
                    progressBar.dismiss()
                    Toast.makeText(this, "Failed to upload. Please try again.", Toast.LENGTH_SHORT).show()
                }.addOnSuccessListener {
                    Toast.makeText(this, "Image uploaded successfully.", Toast.LENGTH_SHORT).show()
                    database.collection("users").document(user.uid).update("cover", coverRef.toString()).addOnSuccessListener {
                        Toast.makeText(this, "Cover Picture updated.", Toast.LENGTH_SHORT).show()
                    }.addOnFailureListener {
                        Toast.makeText(this, "Failed to update Cover Picture.", Toast.LENGTH_SHORT).show()
                    }
                    progressBar.dismiss()
                }
            }

            // The password is sent only when both boxes match and are not empty; rePassword's text
            // is the one sent.
            if(isPasswordReauthenticated){
                // Mismatched boxes stop here with a toast; matching empty boxes fall through with
                // no call and no message.
                if(password.text.toString() != rePassword.text.toString()) {
                    Toast.makeText(this, "Password not matched.", Toast.LENGTH_SHORT).show()
                } else if(rePassword.text.toString().isNotEmpty()) {
                    user.updatePassword(rePassword.text.toString())
                            .addOnSuccessListener {
                                AlertDialog.Builder(this)
                                        .setTitle("Account > Password")
                                        .setMessage("Your new password has been changed, you may now sign in with your new password")
                                        .setPositiveButton("Okay") { dialog, which ->

                                        }
                                        .setCancelable(false)
                                        .show()
                            }
                            .addOnFailureListener {
                                AlertDialog.Builder(this)
                                        .setTitle("Error: Account > Password")
                                        .setMessage("Something went wrong. Please check your internet connect and try again. If you see this error too many times, please report this issue at support@mail.example")
                                        .setPositiveButton("Okay") { dialog, which ->

                                        }
                                        .setCancelable(false)
                                        .show()
                            }
                }
            }
        }
    }

    /**
     * Starts the email change with verifyBeforeUpdateEmail, which sends a verification message to
     * the new address; the sign-in email changes only once that link is used. Firestore's email
     * field is updated only after the message is sent, and each step shows its own dialog on
     * failure. The returned task is the one from verifyBeforeUpdateEmail, so callers learn only
     * whether that message went out.
     */
    fun changeEmail(emailAdd : String): Task<Void> {
        return user.verifyBeforeUpdateEmail(emailAdd).addOnSuccessListener {
            database.collection("users").document(user.uid).update("email", emailAdd).addOnSuccessListener {
                AlertDialog.Builder(this)
                        .setTitle("Account > Email")
                        .setMessage("Your Email has been changed temporarily, please check your new email and verify in order to affect changes to your sign in credentials")
                        .setPositiveButton("Okay") { dialog, which ->

                        }.show()
            }.addOnFailureListener {
                AlertDialog.Builder(this)
                        .setTitle("Error: Account > Email")
                        .setMessage("Failed to update email address. Please check your internet connection and try again. If you see this error toomany times, please report this issue on support@mail.example")
                        .setPositiveButton("Okay") { dialog, which ->

                        }.show()
            }
        }.addOnFailureListener {
            AlertDialog.Builder(this)
                    .setTitle("Error: Account > Email")
                    .setMessage("Failed to update email address. Please check your internet connection and try again. If you see this error toomany times, please report this issue on support@mail.example")
                    .setPositiveButton("Okay") { dialog, which ->

                    }.show()
        }
    }

    /**
     * Handles only a successful cropper result with data; a cancelled crop leaves the previous
     * image and flags unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null){
            val result = CropImage.getActivityResult(data)
            // The branch follows the last edit button tapped, and the cropped image is previewed
            // at once but uploaded only on save.
            if(isProfileSelected) {
                profileUri = result.uri
                Glide.with(this).load(result.uri).into(avatarImage)
                isProfileChanged = true
            } else {
                coverUri = result.uri
                Glide.with(this).load(result.uri).into(coverImage)
                isCoverChanged = true
            }

        }
    }


    /**
     * Receives the answer to the request made in getLocation and continues the same flow: GPS on
     * leads to a fix, GPS off opens location settings, and a denial shows a toast.
     */
    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 2020 is the request code passed to requestPermissions in getLocation; results for other
        // codes are ignored here.
        if(requestCode == 2020 && grantResults.isNotEmpty()) {
            if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
                if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
                    getCurrentLocation()
                } else {
                    Toast.makeText(this, "Please turn on your location...", Toast.LENGTH_LONG).show()
                    val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                    startActivity(intent)
                }
            } else {
                Toast.makeText(this, "Please allow us to use your location" +
                        " to fill in your address.", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Asks for fine location when it is not yet granted and continues in
     * onRequestPermissionsResult; when it is granted, it goes straight to the GPS check and
     * getCurrentLocation.
     */
    fun getLocation(){
        if(ContextCompat.checkSelfPermission(applicationContext,
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                    this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 2020)
        } else {
            val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
                getCurrentLocation()
            } else {
                Toast.makeText(this, "Please turn on your location.", Toast.LENGTH_LONG).show()
                val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                startActivity(intent)
            }
        }
    }

    /**
     * Requests location updates and turns the first delivered fix into an address line in the
     * location box.
     */
    private fun getCurrentLocation() {
        val locationRequest = LocationRequest()
        // Asks for an update every 10 seconds, or as often as every 5 seconds, at high accuracy;
        // the callback stops updates after the first result.
        locationRequest.interval = 10000
        locationRequest.fastestInterval = 5000
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY

        val geocoder = Geocoder(this, Locale.getDefault())

        var addresses: List<Address>? = null

        // Returns silently when neither fine nor coarse location is granted.
        if(ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        } else {
            LocationServices.getFusedLocationProviderClient(this)
                .requestLocationUpdates(locationRequest, object : LocationCallback() {
                    override fun onLocationResult(locationResult: LocationResult?) {
                        super.onLocationResult(locationResult)
                        // Removing the callback on its first call makes this a one-shot request.
                        LocationServices.getFusedLocationProviderClient(this@AccountSettingsActivity)
                            .removeLocationUpdates(this)
                        if(locationResult != null && locationResult.locations.size > 0) {
                            // The last entry in the batch is the newest; with three locations the
                            // index is 2.
                            val locIndex = locationResult.locations.size - 1
                            val latitude = locationResult.locations[locIndex].latitude
                            val longitude = locationResult.locations[locIndex].longitude
                            // The geocoder runs on the main looper thread and can block it; with
                            // no network or no address known, the box keeps its text.
                            addresses = try { geocoder.getFromLocation(latitude, longitude, 1) } catch (e: IOException) { null }
                            // Only the first address's first line is used.
                            val originaddress = addresses?.firstOrNull()?.getAddressLine(0)
                            if (originaddress != null) location.setText(originaddress)
                        }
                    }
                },
                    Looper.getMainLooper()
                )
        }
    }


}
