package com.example.citychapter

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.SearchView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.util.Locale

/** Plays the platform's geocoding service, which is outside the device: the address that a test gave for a place. */
@Implements(Geocoder::class)
class PlacesShadow {
    /**
     * Answers only for the exact point that a test put in places, ignoring maxResults. Any other
     * point gives an empty list, as a geocoder that finds nothing.
     */
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
        listOfNotNull(places[latitude to longitude]?.let { Address(Locale.getDefault()).apply { setAddressLine(0, it) } })

    /**
     * Shared by every shadow instance and by every test. emptyStores clears it before each one.
     */
    companion object {
        val places = HashMap<Pair<Double, Double>, String>()
    }
}

/** Shared by the screen tests: empty stores, users with their documents, and following the app from screen to screen. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlacesShadow::class], qualifiers = "h20000dp")
abstract class AppTest {
    /**
     * These are getters, so each use reads the current instance rather than one held from
     * construction.
     */
    val auth: FirebaseAuth get() = FirebaseAuth.getInstance()
    val db: FirebaseFirestore get() = FirebaseFirestore.getInstance()
    val app: Context get() = RuntimeEnvironment.getApplication()
    private val emails = HashMap<String, String>()

    /**
     * Runs before each test, so no document, signed-in user or geocoder answer carries over from
     * the last one.
     */
    @Before
    fun emptyStores() {
        db.clearPersistence()
        auth.signOut()
        PlacesShadow.places.clear()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** A verified account with its users and usersSettings documents, left signed in. */
    fun user(first: String, username: String? = null, address: String = BAGUIO_ADDRESS, avatar: String? = null): String {
        // accounts lives in the companion and keeps counting across tests, so every email is
        // unique: the first user gives ana1, the next bob2.
        val email = "${first.lowercase()}${++accounts}@example.com"
        auth.createUserWithEmailAndPassword(email, PASSWORD)
        auth.markEmailVerified(email)
        // Creating the account signs it in, so this is the new uid. A later user() call replaces
        // the signed-in user.
        val uid = auth.currentUser!!.uid
        emails[uid] = email
        db.collection("users").document(uid).set(mapOf("firstname" to first, "lastname" to "Cruz", "email" to email,
            "address" to address, "username" to username, "bio" to null, "avatar" to avatar, "cover" to null, "status" to "member"))
        // city keeps its leading space, the same as BAGUIO.
        db.collection("usersSettings").document(uid).set(mapOf("city" to BAGUIO, "country" to " Philippines", "initialCountry" to "PH"))
        return uid
    }

    fun email(uid: String) = emails[uid]!!

    /**
     * Takes a uid made by user() or a plain email. A key that is not a known uid is used as the
     * email itself.
     */
    fun signIn(uidOrEmail: String) = auth.signInWithEmailAndPassword(emails[uidOrEmail] ?: uidOrEmail, PASSWORD)

    /** A post as CreatePostActivity stores it. */
    fun post(author: String, caption: String?, address: String = BAGUIO_ADDRESS, active: Boolean = true, image: String? = null, up: Int = 0, down: Int = 0): String {
        val post = db.collection("posts").document()
        // Type is "Image" only when an image is given, and null otherwise. Date is filled in by
        // the server.
        post.set(mapOf("UserID" to author, "Status" to "Public", "Type" to image?.let { "Image" }, "Contents" to image, "Description" to caption,
            "Date" to FieldValue.serverTimestamp(), "UpVote" to up, "DownVote" to down, "address" to address, "isActive" to active))
        return post.id
    }

    /** [who] follows (or, for "friends", adds) [whom], as the app writes it. */
    fun relate(collection: String, who: String, whom: String) {
        // status is "friends" only for the friends collection and "follower" for any other.
        db.collection(collection).add(mapOf("reference" to who, "userID" to whom,
            "status" to (if (collection == "friends") "friends" else "follower"), "timestamp" to FieldValue.serverTimestamp()))
    }

    /** A message as the chat stores it. */
    fun message(from: String, to: String, text: String) = db.collection("messages").add(mapOf("users" to listOf(from, to),
        "reference" to from, "message" to text, "type" to "text", "timestamp" to FieldValue.serverTimestamp()))

    /** Taps an item of the home screen's bottom navigation. */
    fun tab(home: Activity, item: Int) {
        // Setting selectedItemId runs the same selection listener that a tap would.
        home.findViewById<BottomNavigationView>(R.id.main_nav_menu).selectedItemId = item
        idle()
    }

    /**
     * setup() runs the activity through create, start and resume. idle() then lets the work it
     * posted finish.
     */
    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).setup().get().also { idle() }

    /** Starts the activity that [from] asked for last, as Android would. */
    fun follow(from: Activity): Activity {
        // Reading the queue removes the intent from it. A second follow needs a new start, and
        // throws if nothing was started.
        val next = shadowOf(from).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        return launch(Class.forName(next.component!!.className) as Class<Activity>, next)
    }

    fun click(root: Activity, id: Int) = click(root.findViewById(id))

    fun click(view: View) {
        view.performClick()
        idle()
    }

    fun type(root: Activity, id: Int, text: String) = root.findViewById<EditText>(id).setText(text)

    fun text(root: Activity, id: Int) = root.findViewById<TextView>(id).text.toString()

    /** The rows that a list shows: the screen is tall enough for all of them. */
    fun rows(list: RecyclerView): List<View> {
        idle()
        // Counts only the children that are laid out. The h20000dp qualifier in Config makes the
        // screen tall enough for every row.
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** Types [query] into a search screen's box and gives the rows that its list then shows. */
    fun searchFor(screen: Activity, box: Int, list: Int, query: String): List<View> {
        // With submit false, the list changes through the text-change listener alone.
        screen.findViewById<SearchView>(box).setQuery(query, false)
        return rows(screen, list)
    }

    fun rows(root: Activity, id: Int) = rows(root.findViewById<RecyclerView>(id))

    /** Taps a menu button and picks an item of the popup menu it shows. */
    fun menu(button: View, item: Int) {
        click(button)
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // The listener is called directly with the item, as a pick in the popup would.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
        idle()
    }

    /** Picks each options-menu item under [button] and checks the screen that [from] then starts. */
    fun assertMenuOpens(from: Activity, button: View, vararg screens: Pair<Int, Class<out Activity>>) {
        for ((item, screen) in screens) {
            menu(button, item)
            assertEquals(screen.name, shadowOf(from).nextStartedActivity?.component?.className)
        }
    }

    /** Pulls a list down to refresh it. */
    fun refresh(root: Activity) {
        // The refresh listener sits in SwipeRefreshLayout's private mListener field. It is read
        // from there and called, as a pull would.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(root.findViewById(R.id.swipe_refresher), "mListener").onRefresh()
        idle()
    }

    /** What an image view was last told to load through Glide (a Uri, a link, or a drawable id). */
    fun loaded(view: ImageView): Any? {
        // Without Glide's target tag, nothing was loaded into the view.
        val request = view.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag) ?: return null
        // The request's private model field holds what was asked to load.
        return request.javaClass.getDeclaredField("model").apply { isAccessible = true }.get(request)
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /**
     * Only a dialog still showing counts, so a dismissed one gives null.
     */
    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /**
     * month is zero-based, as DatePicker takes it.
     */
    fun datePicked(year: Int, month: Int, day: Int) {
        (dialog() as DatePickerDialog).apply { updateDate(year, month, day) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    fun dialogText() = dialog()!!.findViewById<TextView>(android.R.id.message).text.toString()

    /** Presses a button of the dialog on screen, for the framework's and appcompat's dialogs alike. */
    fun answer(which: Int) {
        // Any other kind of dialog, or none, is left alone; the looper still idles.
        when (val shown = dialog()) {
            is android.app.AlertDialog -> shown.getButton(which).performClick()
            is androidx.appcompat.app.AlertDialog -> shown.getButton(which).performClick()
        }
        idle()
    }

    /** Location granted, GPS on, and a place the geocoder knows. */
    fun locationOn(address: String) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).setLocationEnabled(true)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The geocoder answers only for this point, which is the one gpsFix reports.
        PlacesShadow.places[16.41 to 120.59] = address
    }

    fun gpsFix() {
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Same coordinates as in locationOn, so this fix resolves to that address.
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 16.41; longitude = 120.59 })
        idle()
    }

    /** A picture file: the app's own placeholder image. */
    fun picture(name: String) = File(app.cacheDir, name).apply { writeBytes(app.resources.openRawResource(R.drawable.placeholder).readBytes()) }

    /** A picture already uploaded to storage, as its gs:// reference. */
    fun stored(path: String) = FirebaseStorage.getInstance().getReference(path).also { it.putFile(Uri.fromFile(picture("upload.png"))) }.toString()

    /** What the storage server serves for a stored reference. */
    fun served(reference: String): Uri = FirebaseStorage.getInstance().getReferenceFromUrl(reference).downloadUrl.result

    /** Answers the image picker that the cropper opened with a picture file. */
    fun pickImage(activity: Activity, name: String) {
        val request = shadowOf(activity).nextStartedActivityForResult
        // The result is sent back against the picker's own intent, so it reaches that request.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture(name))))
        idle()
    }

    /** Taps the Google button and answers the sign-in intent as Google would; a null answer is a cancelled sign-in. */
    fun googleSignIn(screen: Activity, answer: Intent?): ShadowActivity.IntentForResult {
        click(screen.findViewById<ViewGroup>(R.id.google_oauth_sign_in).getChildAt(0))
        val request = shadowOf(screen).nextStartedActivityForResult
        // startActivityForResult also queues a plain start. Draining it keeps a later follow or
        // started() from seeing the sign-in intent.
        shadowOf(screen).nextStartedActivity
        // A null answer comes back as RESULT_CANCELED, with no data.
        shadowOf(screen).receiveResult(request.intent, if (answer == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, answer)
        idle()
        return request
    }

    /** Google's answer to the sign-in intent: the account, with an ID token that carries its profile. */
    fun googleAnswer(id: String, email: String, name: String, photo: String): Intent {
        val claims = JSONObject().put("sub", id).put("email", email).put("name", name).put("picture", photo)
        // The token has three dot-separated parts, and only the middle one carries the claims. It
        // is encoded as URL-safe base64 with no line breaks.
        val token = "e30." + Base64.encodeToString(claims.toString().toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP) + ".sig"
        val account = GoogleSignInAccount.zaa(JSONObject().put("id", id).put("tokenId", token).put("email", email)
            .put("displayName", name).put("photoUrl", photo).put("expirationTime", "0").put("obfuscatedIdentifier", id)
            .put("grantedScopes", JSONArray()).toString())
        return Intent().putExtra("googleSignInAccount", account)
    }

    companion object {
        const val PASSWORD = "secret1"
        const val BAGUIO_ADDRESS = "12 Session Rd, Baguio City, Benguet, Philippines"
        /**
         * Begins with a space, as the city setting is stored.
         */
        const val BAGUIO = " Baguio City, Benguet"
        private var accounts = 0
    }
}
