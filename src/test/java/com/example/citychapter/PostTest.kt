/*
 * Robolectric tests for a single post row in the home feed: what it shows, its vote buttons, the
 * follow button, and the edit and delete menu on one's own posts. Each test seeds posts, launches
 * home as the last created user and picks rows by index, which relies on the newest-first order.
 * Votes are checked three ways: the postsVotes documents, the UpVote and DownVote counters on the
 * post, and the text of the row itself.
 */
package com.example.citychapter

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PostTest : AppTest() {

    @Test
    fun postRowShowsItsAuthorDateCaptionImageAndItsTaps() {
        val ben = user("Ben", username = "benny")
        val carl = user("Carl")
        post(carl, "Short note")
        val image = stored("Posts/ben.jpg")
        // A 101-character caption is long enough to show See more, while the short caption is not.
        post(ben, "L".repeat(101), image = image)
        user("Ana")
        val home = launch(MainHomepageActivity::class.java)
        // Rows come newest first, so the long post, created later, is the first row.
        val (long, short) = rows(home, R.id.post_lists)

        // A set username replaces the author's full name.
        assertEquals("benny", long.findViewById<TextView>(R.id.post_username).text)
        assertEquals("Carl Cruz", short.findViewById<TextView>(R.id.post_username).text)
        val date = db.collection("posts").whereEqualTo("UserID", ben).get().result.single().getDate("Date").toString().split(" ")
        // Date.toString has six space-separated fields with the time zone fifth. The expected text
        // drops that field and rejoins the other five in order.
        assertEquals((date - date[4]).joinToString(" "), long.findViewById<TextView>(R.id.post_date).text)
        assertEquals(View.VISIBLE, long.findViewById<View>(R.id.post_seeMore_btn).visibility)
        assertEquals(View.GONE, short.findViewById<View>(R.id.post_seeMore_btn).visibility)
        // A post image stored by path loads from its served address, while a post without an image
        // hides the view.
        assertEquals(served(image), loaded(long.findViewById(R.id.post_contentImage)))
        assertEquals(View.GONE, short.findViewById<View>(R.id.post_contentImage).visibility)
        // See more still expands once a vote has rebuilt the list.
        click(short.findViewById(R.id.tempBtn1))
        val rebuilt = rows(home, R.id.post_lists).first()
        // A collapsed caption is capped at seven lines, and See more lifts the cap to
        // Int.MAX_VALUE.
        assertEquals(7, rebuilt.findViewById<TextView>(R.id.post_caption).maxLines)
        click(rebuilt.findViewById(R.id.post_seeMore_btn))
        assertEquals(Int.MAX_VALUE, rebuilt.findViewById<TextView>(R.id.post_caption).maxLines)

        click(long.findViewById(R.id.tempBtn4))
        // Share and comment only answer with a toast.
        assertTrue(toast()!!.startsWith("Sadly, sharing is not yet supported."))
        click(long.findViewById(R.id.tempBtn3))
        assertTrue(toast()!!.startsWith("Sadly, commenting is not yet supported."))
        click(long.findViewById(R.id.post_profileImage))
        val account = shadowOf(home).nextStartedActivity
        assertEquals(ViewAccountActivity::class.java.name, account.component!!.className)
        // Tapping the author's picture opens their account screen with their id in the userID
        // extra.
        assertEquals(ben, account.getStringExtra("userID"))
    }

    @Test
    fun votesMoveTheCountersByOneAndOneKindBlocksTheOther() {
        val post = post(user("Ben"), "Vote on me")
        user("Ana")
        val home = launch(MainHomepageActivity::class.java)
        // A second tap before the vote is stored changes nothing.
        fun vote(button: Int, taps: Int = 1) = rows(home, R.id.post_lists).single().findViewById<View>(button).let { b -> repeat(taps) { b.performClick() }; idle() }
        // Returns every vote document for this post, as the kind stored in status.
        fun votes() = db.collection("postsVotes").whereEqualTo("reference", post).get().result.map { it["status"] }
        // Returns the post's stored counters, upvotes first.
        fun counters() = db.collection("posts").document(post).get().result.let { listOf(it["UpVote"], it["DownVote"]) }

        vote(R.id.tempBtn1, taps = 2)
        assertEquals(listOf("UpVote"), votes())
        // Two quick taps count once: one vote document, with the counters at 1 and 0.
        assertEquals(listOf(1L, 0L), counters())
        assertEquals("1", rows(home, R.id.post_lists).single().findViewById<TextView>(R.id.txt_upvote_count).text)
        vote(R.id.tempBtn2)
        // A downvote is ignored while an upvote stands.
        assertEquals(listOf("UpVote"), votes())
        vote(R.id.tempBtn1)
        assertEquals(emptyList<Any>(), votes())
        // Tapping upvote again withdraws it, which deletes the vote and sets the counter back to
        // zero.
        assertEquals(listOf(0L, 0L), counters())
        vote(R.id.tempBtn2, taps = 2)
        assertEquals(listOf("DownVote"), votes())
        // With no vote standing, a double-tapped downvote is recorded once.
        assertEquals(listOf(0L, 1L), counters())
    }

    @Test
    fun ownPostsOfferEditAndDeleteAndOthersOfferFollow() {
        val ben = user("Ben")
        post(ben, "Ben's news")
        val ana = user("Ana")
        val mine = post(ana, "My news")
        val home = launch(MainHomepageActivity::class.java)
        val (myRow, bensRow) = rows(home, R.id.post_lists)
        // One's own post hides the follow button, and someone else's post hides the settings
        // button.
        assertEquals(View.GONE, myRow.findViewById<View>(R.id.post_follow_btn).visibility)
        assertEquals(View.GONE, bensRow.findViewById<View>(R.id.post_settings_btn).visibility)

        val follow = bensRow.findViewById<TextView>(R.id.post_follow_btn)
        click(follow)
        assertEquals("Unfollow", follow.text)
        // A follow document holds the followed user in userID and the follower in reference.
        assertEquals(listOf(ana), db.collection("followers").whereEqualTo("userID", ben).get().result.map { it["reference"] })
        click(follow)
        assertEquals("Follow", follow.text)
        assertEquals("Unfollowed Ben Cruz", toast())
        // Unfollowing names the user in a toast and removes the follow document.
        assertTrue(db.collection("followers").get().result.isEmpty)

        menu(myRow.findViewById(R.id.post_settings_btn), R.id.itm_edit)
        val edit = shadowOf(home).nextStartedActivity
        // Edit starts the next screen with the Status, Caption and documentID extras, the last
        // being the post's document id.
        assertEquals(listOf("Edit", "My news", mine), listOf("Status", "Caption", "documentID").map { edit.getStringExtra(it) })
        // An upvote on mine and a downvote on Ben's: once mine is gone, Ben's row shows only the downvote.
        click(rows(home, R.id.post_lists)[0].findViewById(R.id.tempBtn1))
        click(rows(home, R.id.post_lists)[1].findViewById(R.id.tempBtn2))
        menu(rows(home, R.id.post_lists)[0].findViewById(R.id.post_settings_btn), R.id.itm_delete)
        // Delete marks the post inactive rather than removing its document, and the feed drops the
        // row.
        assertEquals(false, db.collection("posts").document(mine).get().result["isActive"])
        val row = rows(home, R.id.post_lists).single()
        assertEquals("Ben's news", row.findViewById<TextView>(R.id.post_caption).text.toString())
        // colorMonotone4 marks the vote not chosen and colorPrimary the vote chosen.
        assertEquals(listOf(R.color.colorMonotone4, R.color.colorPrimary).map { app.getColor(it) },
            listOf(R.id.txt_upvote, R.id.postDownVoteTxt).map { row.findViewById<TextView>(it).currentTextColor })
    }
}
