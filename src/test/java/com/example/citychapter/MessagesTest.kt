/*
 * Robolectric tests for direct messaging: the conversation list on the home screen's messages tab,
 * the chat screen, and the screens that search all users or only friends to start a chat. Rows in
 * these lists start their chat from the application context, so opened() takes the next started
 * activity from the application's shadow and launches it. chat() turns the chat list into readable
 * strings that mark each message as one's own or the other side's, and record whether the other
 * side's avatar is shown. As in the other test classes, lists kept from before a refresh or
 * destroy are checked to stop updating.
 */
package com.example.citychapter

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.SearchView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MessagesTest : AppTest() {

    /**
     * Returns the display name shown on each given row, in order.
     */
    private fun names(list: List<View>) = list.map { it.findViewById<TextView>(R.id.messageList_name).text.toString() }

    /**
     * Returns the last-message preview shown on each given row, in order.
     */
    private fun peeks(list: List<View>) = list.map { it.findViewById<TextView>(R.id.messageList_messagePeek).text.toString() }

    /** The screen that a row of a messages list opened (rows start it from the application). */
    private fun opened() = launch(MessageLogsActivity::class.java, shadowOf(app as android.app.Application).nextStartedActivity)

    /**
     * A row with a right bubble is one's own message. Otherwise the left bubble belongs to the
     * other side and is tagged pictured when its avatar is not GONE, for example "them, pictured:
     * Hi".
     */
    private fun chat(screen: Activity) = rows(screen, R.id.list_message_logs).map { row ->
        row.findViewById<TextView>(R.id.message_right)?.let { "me: ${it.text}" }
            ?: "${if (row.findViewById<View>(R.id.messageDP_left).visibility == View.GONE) "them" else "them, pictured"}: ${row.findViewById<TextView>(R.id.message_left).text}"
    }

    @Test
    fun messagesTabListsOneRowPerConversationWithItsNewestMessage() {
        val ben = user("Ben", username = "benny")
        val cara = user("Cara")
        val ana = user("Ana")
        message(ben, ana, "Hi Ana")
        message(ana, ben, "Hello Ben")
        message(ben, cara, "Not for Ana")
        message(cara, ana, "Coffee later?")
        val home = launch(MainHomepageActivity::class.java)
        tab(home, R.id.messagesNavMenu)
        val conversations = rows(home, R.id.list_messages)
        // The four messages collapse into one row per other user, newest conversation first. The
        // message between the two other users is absent, and a set username is shown instead of
        // the full name.
        assertEquals(listOf("Cara Cruz", "benny"), names(conversations))
        // Each preview is the newest message of its conversation, whichever side sent it.
        assertEquals(listOf("Coffee later?", "Hello Ben"), peeks(conversations))

        click(conversations[1].findViewById(R.id.openMessagesLog))
        val chat = opened()
        // The chat screen receives the other user's display name and id.
        assertEquals(listOf("benny", ben), listOf("displayName", "senderID").map { chat.intent.getStringExtra(it) })
        assertEquals("benny", text(chat, R.id.txt_message_log_name))

        menu(conversations[1].findViewById(R.id.btn_message_item_opt), R.id.itm_delete)
        assertEquals("Deleted messages", toast())
        // Deleting a conversation removes both of its messages from the store and leaves the
        // unrelated ones.
        assertEquals(listOf("Not for Ana", "Coffee later?"), db.collection("messages").get().result.map { it["message"].toString() }.sortedDescending())
        assertEquals(listOf("Cara Cruz"), names(rows(home, R.id.list_messages)))
    }

    @Test
    fun messagesTabButtonsOpenTheSearchesAndRefreshReloads() {
        val ben = user("Ben")
        val cara = user("Cara")
        val ana = user("Ana")
        val home = launch(MainHomepageActivity::class.java)
        tab(home, R.id.messagesNavMenu)
        click(home, R.id.message_search)
        assertTrue(follow(home) is SearchMessagesActivity)
        click(home, R.id.btn_new_message)
        assertTrue(follow(home) is SearchFriendActivity)
        menu(home.findViewById(R.id.btn_optMenu), R.id.itm_about)
        assertTrue(follow(home) is AboutActivity)

        // This adapter is kept from before the refresh; it picks up the first message live and
        // must then stay at one row.
        val replaced = home.findViewById<RecyclerView>(R.id.list_messages).adapter!!
        message(ben, ana, "Hi")
        refresh(home)
        assertEquals(listOf("Hi"), peeks(rows(home, R.id.list_messages)))
        message(cara, ana, "Hey")
        idle()
        // The second conversation reaches only the new list, so the old adapter still counts one
        // row.
        assertEquals(1, replaced.itemCount)
    }

    @Test
    fun chatShowsBothSidesInOrderAndSendsWhatIsTyped() {
        val ben = user("Ben")
        val ana = user("Ana")
        message(ben, ana, "Are you in Baguio?")
        message(ben, ana, "The fog is thick today")
        message(ana, ben, "Yes, at Session Road")
        message(ana, user("Cara"), "Elsewhere")
        signIn(ana)
        val home = launch(MainHomepageActivity::class.java)
        tab(home, R.id.messagesNavMenu)
        click(rows(home, R.id.list_messages).single { it.findViewById<TextView>(R.id.messageList_name).text == "Ben Cruz" }.findViewById(R.id.openMessagesLog))
        val chat = opened()
        // Messages run oldest first. The avatar appears only on the first of consecutive messages
        // from the other side, and the message to a third user is left out.
        assertEquals(listOf("them, pictured: Are you in Baguio?", "them: The fog is thick today", "me: Yes, at Session Road"), chat(chat))

        type(chat, R.id.txt_message, "   ")
        click(chat, R.id.btn_send)
        // Whitespace-only text is not sent, so the store still holds the four seeded messages.
        assertEquals(4, db.collection("messages").get().result.size())
        type(chat, R.id.txt_message, "See you there")
        click(chat, R.id.btn_send)
        // Sending clears the input and adds the message to the end of the chat.
        assertEquals("", text(chat, R.id.txt_message))
        assertEquals("me: See you there", chat(chat).last())

        signIn(ben)
        val bensHome = launch(MainHomepageActivity::class.java)
        tab(bensHome, R.id.messagesNavMenu)
        // Seen from the other user, the conversation preview is now the message just sent.
        assertEquals(listOf("See you there"), peeks(rows(bensHome, R.id.list_messages)))

        // The conversation is deleted and begins again: reused rows show their own picture and colours.
        fun restart() = db.collection("messages").get().result.forEach { db.collection("messages").document(it.id).delete() }
        restart()
        // message returns a task whose result is the new document, so its type can be changed in
        // place. These help messages fill the rows before the second restart.
        message(ben, ana, "Need a hand?").result.update("type", "help")
        message(ben, ana, "Ask away")
        message(ana, ben, "Thanks").result.update("type", "help")
        idle()
        restart()
        message(ben, ana, "Hi")
        message(ana, ben, "Hello")
        message(ben, ana, "Bye")
        // After the second restart the same rows are reused. Each must show the side and avatar of
        // its new message, not those of the help message it held before.
        assertEquals(listOf("them, pictured: Hi", "me: Hello", "them, pictured: Bye"), chat(chat))
        val bubbles = rows(chat, R.id.list_message_logs).map { it.findViewById<TextView>(R.id.message_left) ?: it.findViewById(R.id.message_right) }
        // The other side's bubbles use colorMonotone2 and one's own use colorPrimary.
        assertEquals(listOf(R.color.colorMonotone2, R.color.colorPrimary, R.color.colorMonotone2).map { app.getColor(it) },
            bubbles.map { (it.background as ColorDrawable).color })
        // Kotlin types hex literals above Int.MAX_VALUE as Long, so toInt turns them into the
        // signed ints that currentTextColor returns. One's own bubble must differ in text colour
        // from the other side's.
        assertEquals(listOf(0xFF212121, 0xFFFFFFFF, 0xFF212121).map { it.toInt() }, bubbles.map { it.currentTextColor })

        signIn(ana)
        // A second chat screen for the same conversation is set up as the reader and fully
        // destroyed, so it must keep only the three messages it loaded.
        val closed = Robolectric.buildActivity(MessageLogsActivity::class.java, chat.intent).setup().pause().stop().destroy().get()
        message(ben, ana, "Gone")
        idle()
        assertEquals(3, closed.findViewById<RecyclerView>(R.id.list_message_logs).adapter!!.itemCount)
    }

    @Test
    fun searchMessagesListsEveryoneButOneselfAndTheBlockedAndFilters() {
        user("Ben", username = "benny", avatar = stored("Avatars/ben.png"))
        val cara = user("Cara")
        user("Dina", username = "dee")
        val ana = user("Ana")
        // The signed-in user blocks this user, which hides them from the search.
        db.collection("blocks").add(mapOf("reference" to ana, "userID" to cara))
        val search = launch(SearchMessagesActivity::class.java)
        fun found(query: String) = names(searchFor(search, R.id.btn_search_messages, R.id.list_search_messages, query)).sorted()
        // The empty query lists every user except the signed-in one and the blocked one.
        assertEquals(listOf("benny", "dee"), found(""))
        // The filter ignores case and matches full names as well as usernames, so the query DINA
        // finds the row shown as dee.
        assertEquals(listOf("dee"), found("DINA"))
        // A partial username is enough to match.
        assertEquals(listOf("benny"), found("benn"))
        assertEquals(listOf("benny", "dee"), found(""))
        click(rows(search, R.id.list_search_messages).first().findViewById(R.id.openMessagesLog))
        assertTrue(opened().intent.getStringExtra("senderID")!!.isNotEmpty())

        // A fast scroll rebinds the row before benny's profile arrives: it keeps dee's picture.
        val list = search.findViewById<RecyclerView>(R.id.list_search_messages)
        for (query in listOf("benny", "dee")) {
            // Passing false sets the text without submitting, so the list is filtered as the text
            // changes.
            search.findViewById<SearchView>(R.id.btn_search_messages).setQuery(query, false)
            list.scrollBy(0, 0)
        }
        val row = rows(list).single()
        assertEquals(listOf("dee"), names(listOf(row)))
        assertEquals(R.drawable.placeholder, loaded(row.findViewById(R.id.messageList_profPic)))
    }

    @Test
    fun searchFriendsListsTheUsersFriendsAndFilters() {
        val ben = user("Ben", username = "benny")
        val cara = user("Cara")
        val dina = user("Dina")
        val eve = user("Eve")
        val ana = user("Ana")
        // Only these two users become friends of the signed-in user.
        relate("friends", ben, ana)
        relate("friends", cara, ana)
        val search = launch(SearchFriendActivity::class.java)
        fun found(query: String) = names(searchFor(search, R.id.btn_search_friends, R.id.list_search_friends, query)).sorted()
        // The other two users are never listed, because only friends appear.
        assertEquals(listOf("Cara Cruz", "benny"), found(""))
        assertEquals(listOf("Cara Cruz"), found("cara"))
        assertEquals(listOf("Cara Cruz", "benny"), found(""))
        click(rows(search, R.id.list_search_friends).first().findViewById(R.id.openMessagesLog))
        assertTrue(listOf(ben, cara).contains(opened().intent.getStringExtra("senderID")))

        // Two friends added at once are each listed once; a closed screen is no longer updated.
        val closed = Robolectric.buildActivity(SearchFriendActivity::class.java).setup().pause().stop().destroy().get()
        relate("friends", dina, ana)
        relate("friends", eve, ana)
        // Each new friend is listed once, even though the two links are written back to back.
        assertEquals(listOf("Cara Cruz", "Dina Cruz", "Eve Cruz", "benny"), found(""))
        // The destroyed screen keeps only the two friends it had loaded.
        assertEquals(2, closed.findViewById<RecyclerView>(R.id.list_search_friends).adapter!!.itemCount)
    }
}
