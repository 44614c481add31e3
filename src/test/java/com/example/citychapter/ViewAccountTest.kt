/*
 * Each test seeds users, posts and relation records, then opens an author's ViewAccountActivity
 * the way a user would, by tapping an avatar in the home feed. It checks both the screen and the
 * Firestore records that the screen's buttons write. Those records store the viewer, Ana, under
 * reference and the viewed user under userID, and the where(...) lookups are keyed that way. feed
 * and posts read the rows of the home list and of the profile's list. authorOf chains the home
 * screen, the avatar click and the launch.
 */
package com.example.citychapter

import android.content.DialogInterface
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

/** Another user's account, reached from a post's avatar in the home feed. */
class ViewAccountTest : AccountTest() {

    /**
     * Throws if the fragment tagged HOME is missing or has no view yet.
     */
    private fun feed(home: MainHomepageActivity): List<View> =
        rows(home.supportFragmentManager.findFragmentByTag("HOME")!!.view!!.findViewById(R.id.post_lists))

    /** Home -> the post with that caption -> its author's avatar. */
    private fun authorOf(caption: String): ViewAccountActivity {
        val home = home()
        // first throws NoSuchElementException when no row has that caption, so the post must
        // already be in the feed.
        click(feed(home).first { it.text(R.id.post_caption) == caption }.findViewById<View>(R.id.post_profileImage))
        val next = started(home)
        assertStarted(ViewAccountActivity::class.java, next)
        // The screen is launched with the started intent, so extras such as userID reach it.
        return launch(ViewAccountActivity::class.java, next)
    }

    private fun posts(screen: ViewAccountActivity) = rows(screen.findViewById<RecyclerView>(R.id.profile_feeds))

    @Test
    fun anotherUsersAccountShowsTheProfileAndPostsAndTakesFollowsAndFriends() {
        val ben = user("Ben", username = "benny", avatar = stored("Avatars/ben.jpg"))
        db.collection("users").document(ben).update(mapOf("bio" to "Strawberry farmer", "cover" to stored("Avatars/farm.jpg")))
        post(ben, "Harvest day")
        post(ben, "Deleted", active = false)
        post(ben, "Fresh strawberries for sale")
        val ana = user("Ana")

        val screen = authorOf("Harvest day")
        assertEquals(listOf("Ben Cruz", "benny", "Strawberry farmer", "0"),
            listOf(R.id.profile_name, R.id.profile_username, R.id.profile_bio, R.id.followersNum).map { text(screen, it) })
        assertEquals(served(stored("Avatars/ben.jpg")), loaded(screen.findViewById(R.id.profile_picture)))
        // The inactive post is left out, and the post added later is listed first.
        assertEquals(listOf("Fresh strawberries for sale", "Harvest day"), posts(screen).map { it.text(R.id.post_caption) })

        click(screen, R.id.follow)
        assertEquals("1", text(screen, R.id.followersNum))
        // Only the start of the label is checked, so text after Unfollow is allowed.
        assertTrue(text(screen, R.id.follow).startsWith("Unfollow"))
        assertEquals(1, where("followers", "reference" to ana, "userID" to ben).size)
        click(screen, R.id.follow)
        assertEquals("0", text(screen, R.id.followersNum))
        assertEquals("Follow +", text(screen, R.id.follow))
        assertEquals(0, where("followers", "reference" to ana).size)

        click(screen, R.id.add_friend)
        assertEquals("Remove Friend x", text(screen, R.id.add_friend))
        // One click makes a single record already marked friends, with no pending-request step.
        assertEquals("friends", where("friends", "reference" to ana, "userID" to ben).single()["status"])
        click(screen, R.id.add_friend)
        assertEquals("Add Friend +", text(screen, R.id.add_friend))
        // where with no filters counts the whole collection, so removing the friend must leave no
        // friend record at all.
        assertEquals(0, where("friends").size)
        click(screen, R.id.add_friend)
        assertEquals(1, where("friends", "reference" to ana, "userID" to ben).size)

        click(screen, R.id.btn_back)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun aFollowOrFriendMadeEarlierShowsAndCanBeUndone() {
        val ben = user("Ben")
        val cara = user("Cara")
        post(ben, "Ben's post")
        val ana = user("Ana")
        // These records exist before the screen opens, so it must read them on load: two
        // followers, with Ana already following Ben and befriended with him.
        relate("followers", ana, ben)
        relate("followers", cara, ben)
        relate("friends", ana, ben)

        val screen = authorOf("Ben's post")
        assertEquals("2", text(screen, R.id.followersNum))
        assertEquals("Unfollow", text(screen, R.id.follow))
        assertEquals("Remove Friend x", text(screen, R.id.add_friend))
        click(screen, R.id.follow)
        click(screen, R.id.add_friend)
        assertEquals("1", text(screen, R.id.followersNum))
        // Only Ana's follow is removed; Cara's remains.
        assertEquals(listOf(cara), where("followers", "userID" to ben).map { it["reference"] })
        assertEquals(0, where("friends").size)
    }

    @Test
    fun absentBioAndBlankUsernameAreHiddenAndMissingPicturesShowThePlaceholder() {
        // A username of one space counts as blank and is hidden, like the absent bio.
        val ben = user("Ben", username = " ")
        post(ben, "Ben's post")
        user("Ana")
        val screen = authorOf("Ben's post")
        assertEquals(View.GONE, screen.findViewById<View>(R.id.profile_username).visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.profile_bio).visibility)
        assertEquals(R.drawable.placeholder, loaded(screen.findViewById(R.id.profile_picture)))
        assertEquals(R.drawable.placeholder, loaded(screen.findViewById(R.id.profile_cover)))
    }

    @Test
    fun photosAndFriendsTabsListTheirs() {
        val ben = user("Ben")
        val cara = user("Cara", username = "cara_b")
        post(ben, "Ben's text")
        post(ben, "Ben's photo", image = stored("Avatars/ben-photo.jpg"), up = 2, down = 0)
        post(ben, "Old photo", image = stored("Avatars/old.jpg"), active = false)
        post(cara, "Cara's photo", image = stored("Avatars/cara-photo.jpg"))
        val ana = user("Ana")
        relate("friends", cara, ben)
        relate("friends", ana, cara)
        val screen = authorOf("Ben's text")

        click(screen, R.id.see_photos)
        val photos = posts(screen).associateBy { it.text(R.id.txt_photo_caption) }
        // Only Ben's active posts that have an image qualify. The text post, the inactive photo
        // and Cara's photo are all left out.
        assertEquals(setOf("Ben's photo"), photos.keys)
        val photo = photos.getValue("Ben's photo")
        assertEquals(listOf("2", "0"), listOf(R.id.txt_upvote_count, R.id.txt_downvote_count).map { photo.text(it) })
        val date = where("posts", "Description" to "Ben's photo").single().getDate("Date").toString().split(" ")
        // Date.toString reads like Sat Mar 05 00:00:00 GMT 2000. Tokens 0, 1, 2 and 5 give Sat Mar
        // 05 2000, the format expected on the card.
        assertEquals("${date[0]} ${date[1]} ${date[2]} ${date[5]}", photo.text(R.id.txt_photo_date))

        click(screen, R.id.see_friends)
        // Only Cara is listed: relate(friends, cara, ben) ties her to Ben, while Ana's record with
        // Cara does not involve Ben.
        val friend = posts(screen).single()
        assertEquals(listOf("Cara Cruz", "cara_b"), listOf(R.id.friend_item_name, R.id.friend_item_username).map { friend.text(it) })
        click(friend)
        val next = started(screen)
        assertStarted(ViewAccountActivity::class.java, next)
        // Tapping a friend opens that friend's account through the same userID extra.
        assertEquals(cara, next.getStringExtra("userID"))
        assertEquals("Cara Cruz", text(launch(ViewAccountActivity::class.java, next), R.id.profile_name))
    }

    @Test
    fun reportOpensHelpAboutThisAccount() {
        val ben = user("Ben")
        post(ben, "Ben's post")
        user("Ana")
        val screen = authorOf("Ben's post")
        menu(screen.findViewById(R.id.btn_account_options), R.id.itm_report)
        val help = started(screen)
        assertStarted(HelpActivity::class.java, help)
        // The extras are read by name: status, userID and check must be report, Ben's id and
        // account.
        assertEquals(listOf("report", ben, "account"), listOf("status", "userID", "check").map { help.getStringExtra(it) })
        // The help screen must stay open with these extras.
        assertFalse(launch(HelpActivity::class.java, help).isFinishing)
    }

    @Test
    fun blockAsksStoresABlockThatEmptiesTheFeedOfThatUserAndOffersUnblock() {
        val ben = user("Ben")
        val cara = user("Cara")
        post(ben, "Ben's post")
        post(cara, "Cara's post")
        val ana = user("Ana")
        val screen = authorOf("Ben's post")

        menu(screen.findViewById(R.id.btn_account_options), R.id.itm_block)
        assertEquals("You will not be able to see posts, and even message Ben Cruz once you block this user.", dialogText())
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(0, where("blocks").size)

        menu(screen.findViewById(R.id.btn_account_options), R.id.itm_block)
        answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Ben Cruz has been added to the block list", toast())
        assertEquals(1, where("blocks", "reference" to ana, "userID" to ben).size)
        // After blocking, Ben's posts drop out of Ana's home feed while Cara's remain.
        assertEquals(listOf("Cara's post"), feed(home()).map { it.text(R.id.post_caption) })

        menu(screen.findViewById(R.id.btn_account_options), R.id.itm_block)
        // The same menu item now asks to unblock, because a block record exists.
        assertEquals("This user has already been blocked. Unlock user?", dialogText())
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(1, where("blocks").size)
        menu(screen.findViewById(R.id.btn_account_options), R.id.itm_block)
        answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Ben Cruz has been unblocked.", toast())
        assertEquals(0, where("blocks").size)
        // Only membership is checked, not the order of the feed.
        assertEquals(setOf("Ben's post", "Cara's post"), feed(home()).map { it.text(R.id.post_caption) }.toSet())
    }

    @Test
    fun aClosedAccountNoLongerFollowsItsFollowersFriendsAndPosts() {
        val ben = user("Ben")
        post(ben, "Ben's post")
        val ana = user("Ana")
        val home = home()
        click(feed(home).single().findViewById<View>(R.id.post_profileImage))
        // The controller is kept so the screen can be torn down while its views stay readable
        // through get().
        val screen = Robolectric.buildActivity(ViewAccountActivity::class.java, started(home)).setup()
        idle()
        // After destroy, later writes must not reach the screen: the count, the labels and the
        // list keep the state seen at opening.
        screen.pause().stop().destroy()
        relate("followers", ana, ben)
        relate("friends", ana, ben)
        post(ben, "Later post")
        idle()
        assertEquals(listOf("0", "Follow +", "Add Friend +"), listOf(R.id.followersNum, R.id.follow, R.id.add_friend).map { text(screen.get(), it) })
        // Still one post: Later post was written after the screen closed.
        assertEquals(1, screen.get().findViewById<RecyclerView>(R.id.profile_feeds).adapter!!.itemCount)
    }

    @Test
    fun openingOnesOwnAccountJustCloses() {
        val ana = user("Ana")
        post(ana, "My own post")
        val screen = authorOf("My own post")
        // Tapping one's own post passes the viewer's own id, and the screen finishes instead of
        // showing the account.
        assertEquals(ana, screen.intent.getStringExtra("userID"))
        assertTrue(screen.isFinishing)
    }
}
