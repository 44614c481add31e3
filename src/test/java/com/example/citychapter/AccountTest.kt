package com.example.citychapter

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.Query
import com.google.firebase.storage.FirebaseStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import java.io.File

/** What the account jobs (J21-J23) share: reaching the screens from the app's start, their data, and reading their lists. */
abstract class AccountTest : AppTest() {

    /** The app's start for the signed-in user: the launcher sends them home. */
    fun home(): MainHomepageActivity = follow(launch(SignInActivity::class.java)) as MainHomepageActivity

    /** Taps the account item of the bottom navigation and returns the tab's view. */
    fun accountTab(home: MainHomepageActivity): View {
        home.findViewById<BottomNavigationView>(R.id.main_nav_menu).selectedItemId = R.id.accountNavMenu
        idle()
        return home.supportFragmentManager.findFragmentByTag("ACCOUNT")!!.view!!
    }

    /** The account tab's view as it is now (it is rebuilt on refresh and on return from settings). */
    fun shownTab(home: MainHomepageActivity): View = home.supportFragmentManager.findFragmentByTag("ACCOUNT")!!.view!!

    /** A picture put on the storage server; returns its reference in the gs:// form that the app stores. */
    fun picture(name: String): String {
        val file = File(app.cacheDir, name).apply { writeBytes(name.toByteArray()) }
        val reference = FirebaseStorage.getInstance().getReference("Avatars").child(name)
        reference.putFile(Uri.fromFile(file))
        return reference.toString()
    }

    /** What the storage server serves for a stored reference. */
    fun served(reference: String): Uri = FirebaseStorage.getInstance().getReferenceFromUrl(reference).downloadUrl.result

    /** A post as CreatePostActivity writes it; posts made later are newer. */
    fun post(author: String, description: String?, image: String? = null, active: Boolean = true, up: Int = 0, down: Int = 0): String =
        db.collection("posts").add(mapOf("UserID" to author, "Status" to "Public", "Type" to (if (image != null) "Image" else null),
            "Contents" to image, "Description" to description, "Date" to FieldValue.serverTimestamp(), "UpVote" to up, "DownVote" to down,
            "latitude" to 16.41, "longitude" to 120.59, "address" to BAGUIO_ADDRESS, "isActive" to active)).result.id

    /** [who] follows (or, for "friends", adds) [whom], as the app writes it. */
    fun relate(collection: String, who: String, whom: String) {
        db.collection(collection).add(mapOf("reference" to who, "userID" to whom,
            "status" to (if (collection == "friends") "friends" else "follower"), "timestamp" to FieldValue.serverTimestamp()))
    }

    fun where(collection: String, vararg fields: Pair<String, Any?>) =
        fields.fold(db.collection(collection) as Query) { q, (k, v) -> q.whereEqualTo(k, v) }.get().result.documents

    /** The rows a list shows, laid out on a tall screen so that every row exists. */
    fun rows(list: RecyclerView): List<View> {
        fun layOut() {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 40000)
        }
        layOut()
        idle()
        layOut()
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

    fun View.visible(id: Int): Boolean = findViewById<View>(id).visibility == View.VISIBLE

    fun tap(root: View, id: Int) = click(root.findViewById<View>(id))

    /** What an image view was last told to load through Glide (a Uri, a link, or a drawable id). */
    fun loaded(view: ImageView): Any? {
        val request = view.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag) ?: return null
        return request.javaClass.getDeclaredField("model").apply { isAccessible = true }.get(request)
    }

    /** Taps a menu button and picks the item with that title from the popup it shows. */
    fun menu(button: View, title: String) {
        click(button)
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        val item = (0 until popup.menu.size()).map { popup.menu.getItem(it) }.first { it.title == title }
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
        idle()
    }

    /** Pulls the list down: the SwipeRefreshLayout calls its refresh listener. */
    fun pullToRefresh(root: View) {
        val layout = root.findViewById<SwipeRefreshLayout>(R.id.swipe_refresher)
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(layout)
        (listener as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        idle()
    }

    /** The activity that was started last, by any screen or adapter, as an intent. */
    fun started(from: Activity): Intent = shadowOf(from).nextStartedActivity

    fun assertStarted(type: Class<*>, intent: Intent?) {
        assertTrue("nothing was started", intent != null)
        assertEquals(type.name, intent!!.component!!.className)
    }
}
