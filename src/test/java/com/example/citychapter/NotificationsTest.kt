/*
 * Robolectric tests for the notifications tab and its search. Data is seeded through notice(),
 * which writes a notification addressed to one user id or to everyone, stamped with the server
 * time. shown() flattens each row to its title and description joined by a slash, so lists can be
 * compared as strings in display order. The tests check which notices a user sees, the unread
 * count badge, avatar loading, and that views replaced by a refresh or a destroy stop updating.
 */
package com.example.citychapter

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.FieldValue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class NotificationsTest : AppTest() {

    /**
     * The recipient goes under reference, either a user id or everyone. A missing avatar is stored
     * as the text null, because Kotlin's toString on a null reference returns that string.
     */
    private fun notice(to: String, title: String, description: String, avatar: String? = null) = db.collection("notifications").add(
        mapOf("title" to title, "description" to description, "reference" to to, "avatar" to avatar.toString(), "timestamp" to FieldValue.serverTimestamp()))

    private fun shown(list: List<View>) = list.map { row ->
        listOf(R.id.txt_item_notification_title, R.id.txt_item_notification_peek).joinToString(" / ") { row.findViewById<TextView>(it).text }
    }

    @Test
    fun notificationsTabListsTheUsersAndEveryonesNewestFirstWithTheirCount() {
        val ben = user("Ben")
        val ana = user("Ana")
        val avatar = stored("Avatars/ben.png")
        notice("everyone", "Ben posted a wonder", "Fog again", avatar)
        notice(ben, "For Ben only", "Not Ana's")
        notice(ana, "Welcome, Ana", "Glad you joined", "https://photos.example/team.png")
        val home = launch(MainHomepageActivity::class.java)
        tab(home, R.id.notificationsNavMenu)

        val rows = rows(home, R.id.list_notification)
        // The user's own notices and the ones for everyone appear newest first, while the notice
        // addressed to another user is left out.
        assertEquals(listOf("Welcome, Ana / Glad you joined", "Ben posted a wonder / Fog again"), shown(rows))
        // The badge counts the two notices the user can see.
        assertEquals("2", text(home, R.id.txt_new_notifications_count))
        // An avatar given as a web address loads unchanged, while a storage path loads from its
        // served address.
        assertEquals(listOf("https://photos.example/team.png", served(avatar)),
            rows.map { loaded(it.findViewById(R.id.notification_item_avatar)) })
    }

    @Test
    fun aPostMadeInTheAppIsAnnouncedAndTheCountHidesAtZero() {
        user("Ana")
        locationOn(BAGUIO_ADDRESS)
        val home = launch(MainHomepageActivity::class.java)
        tab(home, R.id.notificationsNavMenu)
        // With no notices, the count badge is GONE instead of showing zero.
        assertEquals(View.GONE, home.findViewById<View>(R.id.txt_new_notifications_count).visibility)

        tab(home, R.id.homeNavMenu)
        click(home, R.id.create_post)
        val create = follow(home)
        gpsFix()
        type(create, R.id.txt_caption, "Market day")
        click(create, R.id.btn_post)
        tab(home, R.id.notificationsNavMenu)
        val rows = rows(home, R.id.list_notification)
        // Posting from the app adds a notice titled with the author's full name, with the caption
        // as its description.
        assertEquals(listOf("Ana Cruz posted a wonder / Market day"), shown(rows))
        // The author has no avatar, so the placeholder is loaded.
        assertEquals(R.drawable.placeholder, loaded(rows.single().findViewById(R.id.notification_item_avatar)))
    }

    @Test
    fun notificationsTabOpensSearchTheOptionsAndRefreshes() {
        user("Ana")
        val home = launch(MainHomepageActivity::class.java)
        tab(home, R.id.notificationsNavMenu)
        click(home, R.id.notification_search)
        assertTrue(follow(home) is SearchNotificationsActivity)
        menu(home.findViewById(R.id.btn_optMenu), R.id.itm_help)
        assertTrue(follow(home) is HelpActivity)
        notice("everyone", "New", "Fresh")
        idle()
        // A notice for everyone added while the tab is open makes the badge visible without a
        // refresh.
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.txt_new_notifications_count).visibility)
        // The badge view from before the refresh must keep its old text after another notice
        // arrives.
        val replaced = home.findViewById<TextView>(R.id.txt_new_notifications_count)
        refresh(home)
        assertEquals(listOf("New / Fresh"), shown(rows(home, R.id.list_notification)))
        assertEquals("1", text(home, R.id.txt_new_notifications_count))
        notice("everyone", "Newer", "Fresher")
        idle()
        assertEquals("1", replaced.text.toString())
    }

    @Test
    fun searchFiltersNotificationsByTitleOrDescription() {
        val ana = user("Ana")
        notice("everyone", "Ben posted a photo", "Sunset at Mines View")
        notice(ana, "Cara posted a wonder", "Strawberry picking")
        val search = launch(SearchNotificationsActivity::class.java)
        fun found(query: String) = shown(searchFor(search, R.id.btn_search_notifications, R.id.list_search_notifications, query))
        // Before any filter, the search lists both notices newest first.
        assertEquals(listOf("Cara posted a wonder / Strawberry picking", "Ben posted a photo / Sunset at Mines View"), found(""))
        // Title matching ignores case.
        assertEquals(listOf("Ben posted a photo / Sunset at Mines View"), found("PHOTO"))
        // Descriptions are searched as well as titles.
        assertEquals(listOf("Cara posted a wonder / Strawberry picking"), found("strawberry"))
        assertEquals(2, found("").size)

        val closed = Robolectric.buildActivity(SearchNotificationsActivity::class.java).setup().pause().stop().destroy().get()
        notice(ana, "Dan posted a photo", "Rain")
        idle()
        // The destroyed search screen misses the later notice and keeps its two rows.
        assertEquals(2, closed.findViewById<RecyclerView>(R.id.list_search_notifications).adapter!!.itemCount)
    }
}
