/*
 * Robolectric tests that drive the home screen against the test database and auth that AppTest
 * sets up. They cover the city feed, the add-post button, the header buttons, the options menu,
 * messaging setup, post search and the country-then-city picker. Each test seeds users, posts and
 * blocks before launching, so anything checked without a refresh must already exist at launch.
 * Several tests keep views or screens from before a refresh or destroy and assert that they stop
 * changing, which shows that their old listeners are let go.
 */
package com.example.citychapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.Timestamp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.Date

class HomeTest : AppTest() {

    /**
     * Reads the caption of every feed row in display order, so an equality check on the result
     * also checks the ordering.
     */
    private fun captions(home: Activity) = rows(home, R.id.post_lists).map { it.findViewById<TextView>(R.id.post_caption).text.toString() }

    @Test
    fun homeListsTheCitysNewestActivePostsFromAuthorsNotBlocked() {
        val ben = user("Ben")
        val carl = user("Carl")
        post(ben, "Older in Baguio")
        post(ben, "Makati news", address = "1 Ayala Ave, Makati City, Metro Manila, Philippines")
        post(ben, "Taken down", active = false)
        post(carl, "From Carl")
        post(ben, "Newer in Baguio")
        val ana = user("Ana")
        // A block stores the blocker under reference and the blocked user under userID; here the
        // signed-in user blocks the second author, so that author's post must disappear.
        db.collection("blocks").add(mapOf("reference" to ana, "userID" to carl))

        val home = launch(MainHomepageActivity::class.java)
        assertEquals("PH", text(home, R.id.txt_environment_sup))
        assertEquals(BAGUIO, text(home, R.id.txt_environment_sub))
        // Of the five posts, only the two active Baguio posts by the unblocked author remain,
        // newest first. The Makati post fails the city match, the inactive one is dropped and the
        // blocked author's post is hidden.
        assertEquals(listOf("Newer in Baguio", "Older in Baguio"), captions(home))
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.create_post).visibility)

        // There are now 52 matching posts, yet the feed shows 50, newest first, without a
        // relaunch. This shows the feed query is live and capped at 50 rows.
        repeat(50) { post(ben, "Later $it") }
        assertEquals(50, captions(home).size)
        assertEquals("Later 49", captions(home).first())
    }

    @Test
    fun addButtonShowsOnlyWithinTheUsersOwnCityAndRefreshRereadsBlocks() {
        val ben = user("Ben")
        post(ben, "Hello")
        user("Ana", address = "1 Ayala Ave, Makati City, Metro Manila, Philippines")
        val home = launch(MainHomepageActivity::class.java)
        // The signed-in user's address is in Makati while the feed shows Baguio, so the add button
        // is INVISIBLE rather than GONE and keeps its layout space.
        assertEquals(View.INVISIBLE, home.findViewById<View>(R.id.create_post).visibility)

        val ana = auth.currentUser!!.uid
        // A block added after launch leaves the loaded feed as it is; only the refresh below
        // reapplies blocks.
        db.collection("blocks").add(mapOf("reference" to ana, "userID" to ben))
        assertEquals(listOf("Hello"), captions(home))
        // Keeps the list and the city label from before the refresh, so the test can later check
        // that they no longer change.
        val (oldList, oldCity) = home.findViewById<RecyclerView>(R.id.post_lists) to home.findViewById<TextView>(R.id.txt_environment_sub)
        refresh(home)
        assertEquals(emptyList<String>(), captions(home))
        // The view that refresh dropped no longer follows posts or settings.
        post(ben, "Later")
        db.collection("usersSettings").document(ana).update("city", " Tarlac")
        idle()
        // The dropped adapter still holds one row despite the new post, and the dropped label
        // still reads the launch city after the settings change.
        assertEquals(listOf(1, BAGUIO), listOf(oldList.adapter!!.itemCount, oldCity.text.toString()))
    }

    @Test
    fun homeButtonsOpenSearchAndTheCountryAndCityScreens() {
        user("Ana")
        val home = launch(MainHomepageActivity::class.java)
        click(home, R.id.homepage_search)
        val search = shadowOf(home).nextStartedActivity
        assertEquals(SearchPostsActivity::class.java.name, search.component!!.className)
        // Search receives the current city in the city extra; the search test below shows that
        // posts from other cities are left out.
        assertEquals(BAGUIO, search.getStringExtra("city"))

        click(home, R.id.environment1_layout)
        assertEquals(EnvironmentVar1::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        click(home, R.id.environment2_layout)
        val cities = follow(home)
        assertTrue(cities is EnvironmentVar2)
        // The city screen opened from home shows the same country initials as the home header.
        assertEquals("PH", text(cities, R.id.txt_selected_country_initials))
    }

    @Test
    fun optionsMenuOpensEachScreenAndSignsOut() {
        user("Ana")
        val home = launch(MainHomepageActivity::class.java)
        // Each pair maps a menu item to the screen that item must start.
        assertMenuOpens(home, home.findViewById(R.id.btn_optMenu), R.id.itm_help to HelpActivity::class.java,
            R.id.itm_about to AboutActivity::class.java, R.id.itm_accountSettings to AccountSettingsActivity::class.java)
        menu(home.findViewById(R.id.btn_optMenu), R.id.itm_signout)
        assertEquals(null, auth.currentUser)
        // Signing out both clears the auth user and finishes home.
        assertTrue(home.isFinishing)
    }

    @Test
    fun homeStoresTheMessagingTokenAndSubscribesToEveryone() {
        val ana = user("Ana")
        launch(MainHomepageActivity::class.java)
        val messaging = app.getSharedPreferences("firebase-messaging", Context.MODE_PRIVATE)
        // Launching home writes the messaging token into the user's document under fcmToken; the
        // expected value is read from the messaging preferences.
        assertEquals(messaging.getString("token", null), db.collection("users").document(ana).get().result["fcmToken"])
        // The expected topics are exactly one, the everyone topic.
        assertEquals(setOf("everyone"), messaging.getStringSet("topics", null))
    }

    @Test
    fun searchFiltersTheCitysPostsByCaptionOrDate() {
        val ben = user("Ben")
        post(ben, "Fog on Session Road")
        // Backdates one post so that the year query below matches only that post.
        db.collection("posts").document(post(ben, "Jazz night")).update("Date", Timestamp(Date("2020/1/15")))
        post(ben, "Makati news", address = "1 Ayala Ave, Makati City, Metro Manila, Philippines")
        user("Ana")
        val home = launch(MainHomepageActivity::class.java)
        click(home, R.id.homepage_search)
        val searching = Robolectric.buildActivity(SearchPostsActivity::class.java, shadowOf(home).nextStartedActivity).setup()
        val search = searching.get()
        fun found(query: String) =
            searchFor(search, R.id.btn_search_posts, R.id.list_search_posts, query).map { it.findViewById<TextView>(R.id.post_caption).text.toString() }
        // An empty query lists every active post of the city, newest first, so the backdated post
        // comes last and the Makati post is absent.
        assertEquals(listOf("Fog on Session Road", "Jazz night"), found(""))
        // Caption matching ignores case.
        assertEquals(listOf("Fog on Session Road"), found("FOG"))
        // A query can also match the date of a post instead of its caption.
        assertEquals(listOf("Jazz night"), found("2020"))
        assertEquals(listOf("Fog on Session Road", "Jazz night"), found(""))
        // A closed search no longer follows the posts.
        click(search, R.id.btn_back)
        // The activity is driven through pause, stop and destroy, so a post added afterwards must
        // not reach its list.
        searching.pause().stop().destroy()
        post(ben, "After")
        idle()
        assertEquals(2, search.findViewById<RecyclerView>(R.id.list_search_posts).adapter!!.itemCount)
    }

    @Test
    fun pickingACountryThenACityReloadsTheFeedForThatCity() {
        post(user("Ben"), "Tarlac market day", address = "5 Rizal St, Tarlac City, Tarlac, Philippines")
        val ana = user("Ana")
        val home = launch(MainHomepageActivity::class.java)
        assertEquals(emptyList<String>(), captions(home))
        click(home, R.id.environment1_layout)
        val countries = follow(home)
        click(countries, R.id.btn_envVar1)
        assertEquals("Please select a country.", dialogText())
        click(countries, R.id.btn_TH)
        // Of the two taps, only the second country counts when the choice is confirmed.
        click(countries, R.id.btn_SG)
        click(countries, R.id.btn_envVar1)
        // Confirming saves both the country name and its initials in the user's settings.
        assertEquals(listOf("Singapore", "SG"), db.collection("usersSettings").document(ana).get().result.let { listOf(it["country"], it["initialCountry"]) })

        val cities = follow(countries)
        assertEquals("SG", text(cities, R.id.txt_selected_country_initials))
        click(cities, R.id.btn_envVar2)
        assertEquals("Please select a city.", dialogText())
        click(cities, R.id.btn_Tarlac)
        // Tarlac is stored even though the chosen country is SG; the feed later follows the stored
        // city.
        click(cities, R.id.btn_envVar2)
        assertEquals("Tarlac", db.collection("usersSettings").document(ana).get().result["city"])
        assertEquals(Activity.RESULT_OK, shadowOf(cities).resultCode)
        assertTrue(cities.isFinishing)
        // Robolectric does not deliver activity results by itself, so the test hands RESULT_OK
        // back to the country screen first and then to home, in reverse of the order in which they
        // were started.
        shadowOf(countries).receiveResult(shadowOf(countries).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent())
        assertTrue(countries.isFinishing)
        shadowOf(home).receiveResult(shadowOf(home).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent())
        // Once home gets the result and idles, it shows the new city and that city's only post.
        idle()
        assertEquals("Tarlac", text(home, R.id.txt_environment_sub))
        assertEquals(listOf("Tarlac market day"), captions(home))
    }
}
