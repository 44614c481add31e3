/*
 * Checks the help screen with its ticket and chat fragments, the about, error and recovery
 * screens, and the meetups and notifications screens from the OldStuff package. Most tests make a
 * signed-in user, start a screen directly or through the home screen's options menu, tap through
 * it, then read Firestore collections, dialogs or the last started intent. Started intents are
 * taken one at a time from the shadow activity, so each check consumes what it reads and a later
 * check sees only what came after.
 */
package com.example.citychapter

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.ListView
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.citychapter.OldStuff.MeetupsActivity
import com.example.citychapter.OldStuff.NotificationsActivity
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FieldValue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class HelpAndOldScreensTest : AppTest() {

    /**
     * Makes a signed-in user, opens the home screen, picks the options-menu item and launches
     * whatever that item started.
     */
    private fun fromHomeMenu(item: Int): Activity {
        user("Ana")
        val home = launch(MainHomepageActivity::class.java)
        menu(home.findViewById(R.id.btn_optMenu), item)
        return follow(home)
    }

    /**
     * Class name of the next started activity, or null when nothing is left; each call takes one
     * intent off the shadow's queue.
     */
    private fun started(screen: Activity) = shadowOf(screen).nextStartedActivity?.component?.className

    /**
     * The fragment now in the help screen's container, used to tell the ticket form from the chat.
     */
    private fun shown(screen: HelpActivity) = screen.supportFragmentManager.findFragmentById(R.id.helpFragmentContainer)

    /**
     * A row counts as the user's own when it has a message_right view; every other row is read as
     * support from message_left.
     */
    private fun chat(screen: Activity) = rows(screen, R.id.list_help_messages).map { row ->
        row.findViewById<TextView>(R.id.message_right)?.let { mine -> "me: ${mine.text}" }
            ?: "support: ${row.findViewById<TextView>(R.id.message_left).text}"
    }

    @Test
    fun helpFromTheHomeMenuStoresTheTicketAndOpensTheEmailChooser() {
        val help = fromHomeMenu(R.id.itm_help) as HelpActivity
        // The concern radio button stores its topic as Concern/s.
        click(help, R.id.radio_btn_concern)
        type(help, R.id.txt_help_message, "The map is blank.")
        click(help, R.id.btn_post)

        val ticket = db.collection("helpTickets").get().result.single()
        assertEquals(listOf("Concern/s", "The map is blank.", auth.currentUser!!.uid),
            listOf("topic", "message", "user").map { ticket[it] })
        assertTrue(ticket["timestamp"] is Timestamp)
        val code = ticket["ticket"].toString()
        // The ticket code is eight letters or digits, and it appears again in the email subject
        // after the topic.
        assertTrue(code.matches(Regex("[A-Za-z0-9]{8}")))
        // The email goes out through a chooser whose wrapped intent is ACTION_SEND with the
        // message as its text.
        val chooser = shadowOf(help).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertEquals("Concern/s #Ticket: $code", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("The map is blank.", mail.getStringExtra(Intent.EXTRA_TEXT))

        // Leaving before the store answers keeps the ticket and opens nothing.
        val left = Robolectric.buildActivity(HelpActivity::class.java).setup()
        click(left.get(), R.id.radio_btn_other)
        type(left.get(), R.id.txt_help_message, "Never mind")
        left.get().findViewById<View>(R.id.btn_post).performClick()
        // The click is not followed by idle, and the screen is destroyed before idle lets the
        // store answer, so that answer reaches a closed screen.
        left.pause().stop().destroy()
        idle()
        // Both tickets are stored: the earlier one and the one sent from the closed screen.
        assertEquals(2, db.collection("helpTickets").get().result.size())
    }

    @Test
    fun ticketFormRefusesAMissingTopicOrMessageAndCancelClearsBoth() {
        user("Ana")
        val help = launch(HelpActivity::class.java)
        // Each refusal shows a dialog that is dismissed, so the next check does not find the old
        // one still showing.
        fun refused() {
            click(help, R.id.btn_post)
            assertEquals("Please fill all empty fields.", dialogText())
            dialog()!!.dismiss()
        }
        refused()
        type(help, R.id.txt_help_message, "Hello")
        refused()
        // A message of only a space counts as empty even with a topic chosen.
        type(help, R.id.txt_help_message, " ")
        click(help, R.id.radio_btn_account)
        refused()

        type(help, R.id.txt_help_message, "Hello")
        click(help, R.id.btn_cancel)
        assertEquals("", text(help, R.id.txt_help_message))
        // -1 means no radio button is checked, so cancel clears the topic as well as the text.
        assertEquals(-1, help.findViewById<RadioGroup>(R.id.radioGroup).checkedRadioButtonId)
        type(help, R.id.txt_help_message, "Hello")
        refused()
        assertTrue(db.collection("helpTickets").get().result.isEmpty)
        // None of the refused attempts stored a ticket or started the email chooser.
        assertNull(shadowOf(help).nextStartedActivity)
    }

    @Test
    fun switchAsksFirstThenChatStoresTheUsersLinesAndSwitchesBack() {
        val uid = user("Ana")
        // A support line stored before launch, so the chat list starts with one row.
        db.collection("helpMessages").add(mapOf("user" to uid, "reference" to "support", "message" to "How can we help?",
            "type" to "help", "timestamp" to FieldValue.serverTimestamp()))
        val help = launch(HelpActivity::class.java)
        click(help, R.id.btn_switch_help)
        assertTrue(dialogText().startsWith("Sadly, Support Chat is not yet supported."))
        // Declining the warning keeps the ticket form and its switch label.
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(shown(help) is TicketFragment)
        assertEquals("Switch to Chat Support", text(help, R.id.txt_switch_help))

        click(help, R.id.btn_switch_help)
        answer(DialogInterface.BUTTON_POSITIVE)
        assertTrue(shown(help) is ChatSupportFragment)
        assertEquals("Switch to Email Support", text(help, R.id.txt_switch_help))
        // A blank chat line is not sent: the collection still holds only the stored support line.
        type(help, R.id.txt_help_chat, "  ")
        click(help, R.id.btn_send)
        assertEquals(1, db.collection("helpMessages").get().result.size())

        type(help, R.id.txt_help_chat, "My post vanished")
        click(help, R.id.btn_send)
        // The user's own line carries the user's uid as reference, which tells it apart from the
        // support line.
        val line = db.collection("helpMessages").whereEqualTo("reference", uid).get().result.single()
        assertEquals(listOf(uid, "My post vanished", "help"), listOf("user", "message", "type").map { line[it] })
        assertTrue(line["timestamp"] is Timestamp)
        assertEquals("", text(help, R.id.txt_help_chat))
        assertEquals(listOf("support: How can we help?", "me: My post vanished"), chat(help))
        // The chat list's adapter is kept so it can still be counted after the chat fragment is
        // replaced.
        val lines = help.findViewById<RecyclerView>(R.id.list_help_messages).adapter!!

        click(help, R.id.btn_switch_help)
        // Switching from chat back to tickets asks nothing.
        assertNull(dialog())
        assertTrue(shown(help) is TicketFragment)
        assertEquals("Switch to Chat Support", text(help, R.id.txt_switch_help))
        // This support message has no type field; after it is added, the kept adapter still holds
        // the two lines it had.
        db.collection("helpMessages").add(mapOf("user" to uid, "reference" to "support", "message" to "Fixed", "timestamp" to FieldValue.serverTimestamp()))
        idle()
        assertEquals(2, lines.itemCount)
    }

    @Test
    fun aboutShowsTheDialogOnTheFifthLogoTapAndCountsAgain() {
        val about = fromHomeMenu(R.id.itm_about)
        assertTrue(about is AboutActivity)
        // Two rounds show that the count starts over after the dialog: four more taps show nothing
        // and the fifth shows it again.
        repeat(2) {
            repeat(4) { click(about, R.id.CityChapterLogo) }
            assertNull(dialog())
            click(about, R.id.CityChapterLogo)
            assertEquals("Boring Easter Egg", dialog()!!.findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text)
            dialog()!!.dismiss()
        }
    }

    @Test
    fun errorScreenClosesOnBackAndReportsThroughHelp() {
        user("Ana")
        val error = launch(ErrorPopActivity::class.java)
        // Report starts the help screen; back then finishes the error screen.
        click(error, R.id.report)
        assertTrue(follow(error) is HelpActivity)
        click(error, R.id.btn_back)
        assertTrue(error.isFinishing)
    }

    @Test
    fun recoveryCodeConfirmOpensSignInAndRecoveryCodeActivityShowsTheLayout() {
        // No user is made here; the confirm button starts the sign-in screen.
        val recovery = launch(RecoveryCode::class.java)
        click(recovery, R.id.btn_confirmReset)
        assertEquals(SignInActivity::class.java.name, started(recovery))

        val screen = launch(RecoveryCodeActivity::class.java)
        // RecoveryCodeActivity only shows its layout, with the confirm button labelled for going
        // back.
        assertEquals("Back to sign in", text(screen, R.id.btn_confirmReset))
    }

    @Test
    fun meetupsOpensNotificationsWithEightCardsAndCreatePost() {
        user("Ana")
        val meetups = launch(MeetupsActivity::class.java)
        click(meetups, R.id.btn_notifications)
        val notifications = follow(meetups) as NotificationsActivity
        val cards = notifications.findViewById<ListView>(R.id.lst_notifications)
        // Eight cards are shown for a user with no stored notifications, so the empty-state text
        // stays hidden.
        assertEquals(8, cards.adapter.count)
        val first = cards.adapter.getView(0, null, cards).findViewById<TextView>(R.id.txt_item_notification_title)
        assertEquals("Smart City on the Rise!", first.text.toString())
        assertTrue(notifications.findViewById<TextView>(R.id.txt_noNotificationsYet).visibility != View.VISIBLE)
        // The meetups button closes the notifications screen instead of starting another.
        click(notifications, R.id.btn_meetups)
        assertTrue(notifications.isFinishing)

        click(meetups, R.id.create_post)
        assertEquals(CreatePostActivity::class.java.name, started(meetups))
    }

    @Test
    fun meetupsMenuOpensHelpAboutAccountSettingsAndSignsOut() {
        user("Ana")
        val meetups = launch(MeetupsActivity::class.java)
        // Each item is picked in turn and must start its screen before the next one is tried.
        assertMenuOpens(meetups, meetups.findViewById(R.id.btn_optMenu), R.id.itm_help to HelpActivity::class.java,
            R.id.itm_about to AboutActivity::class.java, R.id.itm_accountSettings to AccountSettingsActivity::class.java)
        // Sign out clears the Firebase user and starts the sign-in screen.
        menu(meetups.findViewById(R.id.btn_optMenu), R.id.itm_signout)
        assertNull(auth.currentUser)
        assertEquals(SignInActivity::class.java.name, started(meetups))
    }
}
