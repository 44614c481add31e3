package com.example.citychapter

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.google.firebase.firestore.Query
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** What the account screen tests share: reaching the screens from the app's start, their data, and reading their lists. */
abstract class AccountTest : AppTest() {

    /** The app's start for the signed-in user: the launcher sends them home. */
    fun home(): MainHomepageActivity = follow(launch(SignInActivity::class.java)) as MainHomepageActivity

    /** Taps the account item of the bottom navigation and returns the tab's view. */
    fun accountTab(home: MainHomepageActivity): View {
        tab(home, R.id.accountNavMenu)
        // The tab's fragment is looked up by its "ACCOUNT" tag. If the tab is missing, or has no
        // view yet, the test fails at once.
        return home.supportFragmentManager.findFragmentByTag("ACCOUNT")!!.view!!
    }

    /** The account tab's view as it is now (it is rebuilt on refresh and on return from settings). */
    fun shownTab(home: MainHomepageActivity): View = home.supportFragmentManager.findFragmentByTag("ACCOUNT")!!.view!!

    /**
     * Each pair adds one equality filter, so with no pairs the whole collection is listed. The
     * query is read through get().result straight away, so the store must already have answered.
     */
    fun where(collection: String, vararg fields: Pair<String, Any?>) =
        fields.fold(db.collection(collection) as Query) { q, (k, v) -> q.whereEqualTo(k, v) }.get().result.toList()

    fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

    fun View.visible(id: Int): Boolean = findViewById<View>(id).visibility == View.VISIBLE

    fun tap(root: View, id: Int) = click(root.findViewById<View>(id))

    /** The activity that was started last, by any screen or adapter, as an intent. */
    fun started(from: Activity): Intent = shadowOf(from).nextStartedActivity

    fun assertStarted(type: Class<*>, intent: Intent?) {
        // A missing intent fails here with a readable message rather than as a null error on the
        // next line.
        assertTrue("nothing was started", intent != null)
        // The component holds the started screen's class name, not the class object, so names are
        // compared.
        assertEquals(type.name, intent!!.component!!.className)
    }
}
