/*
 * Robolectric tests of the home screen's account tab, built on AccountTest's seeded users,
 * relations and posts. Each test seeds Firestore first, opens the tab, and then reads its views
 * and list rows. They cover the profile header and own post feed, the friends and photos lists,
 * pull-to-refresh, the account settings round trip and the options menu.
 */
package com.example.citychapter

import android.app.Activity
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.Timestamp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.util.Date

/** The account tab of the home screen. */
class AccountTabTest : AccountTest() {

    /**
     * Only the tab owner's active posts appear, newest first. Ben's post and the inactive one are
     * left out, and the remaining two come out in reverse order of creation.
     */
    @Test
    fun accountTabShowsTheProfileTheFollowersAndTheOwnActivePostsNewestFirst() {
        val ben = user("Ben")
        val ana = user("Ana", username = "ana_c", avatar = stored("Avatars/ana.jpg"))
        db.collection("users").document(ana).update(mapOf("bio" to "Born and raised in Baguio", "cover" to stored("Avatars/pines.jpg")))
        // One followers relation between ben and ana yields a follower count of 1 on ana's tab.
        relate("followers", ben, ana)
        post(ana, "Morning walk at Burnham Park")
        post(ana, "An old post", active = false)
        post(ben, "Ben's post")
        post(ana, "Strawberry farm trip")

        val tab = accountTab(home())

        assertEquals("Ana Cruz", tab.text(R.id.user_name))
        assertEquals("ana_c", tab.text(R.id.user_username))
        assertEquals("Born and raised in Baguio", tab.text(R.id.user_bio))
        assertEquals("1", tab.text(R.id.txt_number_of_followers))
        val profile = db.collection("users").document(ana).get().result
        // Storage references are loaded through the URL that served gives for them.
        assertEquals(served(profile["avatar"].toString()), loaded(tab.findViewById(R.id.profile_picture)))
        assertEquals(served(profile["cover"].toString()), loaded(tab.findViewById(R.id.profile_cover)))
        val rows = rows(tab.findViewById(R.id.user_feeds))
        assertEquals(listOf("Strawberry farm trip", "Morning walk at Burnham Park"), rows.map { it.text(R.id.post_caption) })
        assertEquals(listOf("ana_c", "ana_c"), rows.map { it.text(R.id.post_username) })
    }

    @Test
    fun anAbsentBioAndUsernameAreHiddenAndAPlainLinkAvatarStillShows() {
        user("Ana", avatar = "https://photos.example/ana.jpg")
        val tab = accountTab(home())
        assertFalse(tab.visible(R.id.user_bio))
        assertFalse(tab.visible(R.id.user_username))
        assertEquals("0", tab.text(R.id.txt_number_of_followers))
        // A plain https link is loaded as is rather than through served.
        assertEquals("https://photos.example/ana.jpg", loaded(tab.findViewById(R.id.profile_picture)))
        assertEquals(0, rows(tab.findViewById(R.id.user_feeds)).size)
    }

    @Test
    fun friendsTabListsTheUsersFriendsAndARowOpensTheirAccount() {
        val ben = user("Ben", username = "benny")
        val cara = user("Cara")
        val ana = user("Ana")
        relate("friends", ben, ana)
        relate("friends", cara, ana)
        relate("friends", cara, ben)
        post(ana, "A post of mine")
        val home = home()
        val tab = accountTab(home)

        tap(tab, R.id.see_friends)
        val rows = rows(tab.findViewById(R.id.user_feeds))
        // Compared as a set because row order is not asserted. The cara–ben relation is left out
        // because it does not involve ana.
        assertEquals(setOf("Ben Cruz", "Cara Cruz"), rows.map { it.text(R.id.friend_item_name) }.toSet())
        val benRow = rows.first { it.text(R.id.friend_item_name) == "Ben Cruz" }
        assertEquals("benny", benRow.text(R.id.friend_item_username))
        // A friend without a username has that line hidden.
        assertFalse(rows.first { it.text(R.id.friend_item_name) == "Cara Cruz" }.visible(R.id.friend_item_username))

        click(benRow)
        val next = started(home)
        assertStarted(ViewAccountActivity::class.java, next)
        // The row passes the friend's uid as the userID extra.
        assertEquals(ben, next.getStringExtra("userID"))
        val account = launch(ViewAccountActivity::class.java, next)
        assertEquals("Ben Cruz", text(account, R.id.profile_name))
    }

    /**
     * Only ana's active posts that carry an image are listed. Text-only, inactive and ben's posts
     * are dropped, so four rows remain.
     */
    @Test
    fun photosTabListsTheOwnActiveImagePostsWithCaptionDateAndVotes() {
        val ben = user("Ben")
        val ana = user("Ana")
        post(ana, "Panagbenga float", image = stored("Avatars/float.jpg"), up = 4, down = 1)
        post(ana, "Just text")
        post(ana, "Removed photo", image = stored("Avatars/gone.jpg"), active = false)
        post(ben, "Ben's photo", image = stored("Avatars/ben.jpg"))
        // A null caption is shown as No Caption.
        post(ana, null, image = stored("Avatars/nocaption.jpg"))
        post(ana, "Linked photo", image = "https://photos.example/linked.jpg")
        // post returns the document id; clearing Date makes that row's date empty.
        db.collection("posts").document(post(ana, "Undated", image = stored("Avatars/undated.jpg"))).update("Date", null)
        val tab = accountTab(home())

        tap(tab, R.id.see_photos)
        val rows = rows(tab.findViewById(R.id.user_feeds))
        // Captions are sorted before comparing because row order is not asserted.
        assertEquals(listOf("Undated", "Panagbenga float", "No Caption", "Linked photo"), rows.map { it.text(R.id.txt_photo_caption) }.sortedDescending())
        assertEquals("", rows.first { it.text(R.id.txt_photo_caption) == "Undated" }.text(R.id.txt_photo_date))
        val linkedDate = where("posts", "Description" to "Linked photo").single().getDate("Date").toString().split(" ")
        // The date shows Date.toString tokens 0, 1, 2 and 5. For example, Sat Mar 05 10:00:00 UTC
        // 2022 becomes Sat Mar 05 2022.
        assertEquals("${linkedDate[0]} ${linkedDate[1]} ${linkedDate[2]} ${linkedDate[5]}", rows.first { it.text(R.id.txt_photo_caption) == "Linked photo" }.text(R.id.txt_photo_date))
        val float = rows.first { it.text(R.id.txt_photo_caption) == "Panagbenga float" }
        assertEquals(listOf("4", "1"), listOf(float.text(R.id.txt_upvote_count), float.text(R.id.txt_downvote_count)))
        val date = db.collection("posts").whereEqualTo("Description", "Panagbenga float").get().result.first().getDate("Date").toString().split(" ")
        assertEquals("${date[0]} ${date[1]} ${date[2]} ${date[5]}", float.text(R.id.txt_photo_date))
        val contents = where("posts", "Description" to "Panagbenga float").first()["Contents"].toString()
        // The attachment image loads from the served URL of the post's Contents reference.
        assertEquals(served(contents).toString(), loaded(float.findViewById(R.id.upload_attachment_item)))

        tap(tab, R.id.see_friends)
        // Switching to friends when there are none shows an empty list.
        assertEquals(0, rows(tab.findViewById(R.id.user_feeds)).size)
    }

    @Test
    fun refreshReloadsTheTab() {
        val ben = user("Ben")
        val ana = user("Ana")
        val home = home()
        val tab = accountTab(home)
        assertEquals("0", tab.text(R.id.txt_number_of_followers))
        // The adapter of the first view's post list, kept to check that it stops changing after
        // the refresh.
        val oldPosts = tab.findViewById<RecyclerView>(R.id.user_feeds).adapter!!
        tap(tab, R.id.see_friends)

        relate("followers", ben, ana)
        post(ana, "Fresh post")
        // New data does not change the tab until the tab is refreshed.
        assertEquals("0", tab.text(R.id.txt_number_of_followers))
        refresh(home)

        val reloaded = shownTab(home)
        assertEquals("1", reloaded.text(R.id.txt_number_of_followers))
        assertEquals(listOf("Fresh post"), rows(reloaded.findViewById(R.id.user_feeds)).map { it.text(R.id.post_caption) })
        // The refresh spinner is off once reloading has run.
        assertFalse(reloaded.findViewById<SwipeRefreshLayout>(R.id.swipe_refresher).isRefreshing)
        // The replaced view's list no longer follows the posts.
        post(ana, "Later post")
        idle()
        // Still one row: the old list stopped following at the refresh, so Later post never
        // reached it.
        assertEquals(1, oldPosts.itemCount)
    }

    @Test
    fun accountSettingsOpenForResult369AndTheTabReloadsOnReturn() {
        val ana = user("Ana")
        db.collection("users").document(ana).update("birthday", Timestamp(Date("2000/3/5")))
        val home = home()
        val tab = accountTab(home)
        assertFalse(tab.visible(R.id.user_bio))

        menu(tab.findViewById(R.id.btn_optMenu), R.id.itm_accountSettings)
        val request = shadowOf(home).nextStartedActivityForResult
        assertEquals(AccountSettingsActivity::class.java.name, request.intent.component!!.className)
        // A fragment's startActivityForResult keeps its own code in the low 16 bits, so masking
        // with 0xffff recovers 369.
        assertEquals(369, request.requestCode and 0xffff)

        val settings = launch(AccountSettingsActivity::class.java, request.intent)
        type(settings, R.id.txt_bio, "Coffee and pine trees")
        type(settings, R.id.txt_username_edit, "ana_c")
        click(settings, R.id.btn_saveAccountSettings)
        click(settings, R.id.btn_meetupsPage)
        assertTrue(settings.isFinishing)
        // Hands RESULT_CANCELED back to home for the settings request; the tab reloads and shows
        // the saved bio and username.
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        idle()

        val reloaded = shownTab(home)
        assertEquals("Coffee and pine trees", reloaded.text(R.id.user_bio))
        assertEquals("ana_c", reloaded.text(R.id.user_username))
    }

    @Test
    fun optionsMenuOpensHelpAndAboutAndSignsOut() {
        user("Ana")
        val home = home()
        val tab = accountTab(home)
        // Help and About are each checked to start their own activity.
        assertMenuOpens(home, tab.findViewById(R.id.btn_optMenu), R.id.itm_help to HelpActivity::class.java, R.id.itm_about to AboutActivity::class.java)
        menu(tab.findViewById(R.id.btn_optMenu), R.id.itm_signout)
        // Signing out clears the current user and finishes the home activity.
        assertNull(auth.currentUser)
        assertTrue(home.isFinishing)
    }
}
