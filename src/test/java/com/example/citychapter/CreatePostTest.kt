/*
 * Drives the create-post screen through the home screen under Robolectric and checks what it
 * stores in Firestore and what it shows afterwards. Each test makes a user, turns location on with
 * an address the geocoder knows, opens the screen from the home screen's add button and usually
 * gives it a GPS fix. It then posts text, images or an edit and reads back the posts and
 * notifications collections. The home screen started first is kept, so its feed list can be
 * checked once the create-post screen has finished.
 */
package com.example.citychapter

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.LocationManager
import android.provider.Settings
import android.widget.Button
import com.google.firebase.Timestamp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

class CreatePostTest : AppTest() {

    /** The home screen and the create-post screen that its add button opens, with a GPS fix unless told not. */
    private fun createPost(fix: Boolean = true): Pair<Activity, Activity> {
        // Permission, provider and geocoder address are set before either screen starts, so the
        // create-post screen finds location available when it opens.
        locationOn(BAGUIO_ADDRESS)
        val home = launch(MainHomepageActivity::class.java)
        click(home, R.id.create_post)
        // The fix is simulated only after the create-post screen has been launched from the home
        // screen's last started intent; with fix false the screen is left waiting for one.
        return home to follow(home).also { if (fix) gpsFix() }
    }

    /**
     * Each notification reduced to its title, description and reference, in the order the query
     * returns them.
     */
    private fun notifications() = db.collection("notifications").get().result.map { listOf(it["title"], it["description"], it["reference"]) }

    @Test
    fun withGpsOffTheScreenAsksForLocationAndCloses() {
        user("Ana")
        (app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).let { shadowOf(it).setProviderEnabled(LocationManager.GPS_PROVIDER, false) }
        // Only the GPS provider is off and locationOn is never called; on launch the screen shows
        // a toast, finishes itself and starts the system location settings.
        val screen = launch(CreatePostActivity::class.java)
        assertEquals("Please turn on your location.", toast())
        assertTrue(screen.isFinishing)
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(screen).nextStartedActivity.action)
    }

    @Test
    fun textPostStoresThePostAndAnnouncesIt() {
        val ana = user("Ana")
        val (home, screen) = createPost(fix = false)
        click(screen, R.id.btn_post)
        // With neither a caption nor an attachment, posting is refused.
        assertEquals("Please add some content.", toast())

        type(screen, R.id.txt_caption, "Fog on Session Road")
        // Post waits for a fix, and for one that the geocoder finds an address for.
        PlacesShadow.places.clear()
        // First pass: no fix yet. Second pass: a fix came at the end of the first pass while the
        // geocoder knew no place, so there is still no address. The place is added after that fix,
        // so only the fix from the second pass yields an address, and the third tap posts.
        repeat(2) {
            click(screen, R.id.btn_post)
            assertEquals("Please wait for your location.", toast())
            assertTrue(db.collection("posts").get().result.isEmpty)
            gpsFix()
            locationOn(BAGUIO_ADDRESS)
        }
        click(screen, R.id.btn_post)
        assertTrue(screen.isFinishing)
        val post = db.collection("posts").get().result.single()
        // The coordinates are the ones gpsFix simulates, and Firestore reads whole numbers back as
        // Long, hence 0L for the votes; Type and Contents stay null for a text post.
        assertEquals(listOf(ana, "Public", null, null, "Fog on Session Road", 0L, 0L, 16.41, 120.59, BAGUIO_ADDRESS, true),
            listOf("UserID", "Status", "Type", "Contents", "Description", "UpVote", "DownVote", "latitude", "longitude", "address", "isActive").map { post[it] })
        assertTrue(post["Date"] is Timestamp)
        // A text post is announced to everyone, titled with the author's first and last name.
        assertEquals(listOf(listOf("Ana Cruz posted a wonder", "Fog on Session Road", "everyone")), notifications())
        // The home screen's feed already lists the new post.
        assertEquals(1, rows(home, R.id.post_lists).size)
    }

    @Test
    fun imagePostUploadsThePictureTheListShowsAndShowsItInTheFeed() {
        val ana = user("Ana", username = "ana")
        val (home, screen) = createPost()
        for (name in listOf("market.png", "fog.png")) {
            click(screen, R.id.btn_addImage)
            pickImage(screen, name)
        }
        // Removes the fog.png row, so only market.png is left to upload.
        click(rows(screen, R.id.upload_items).last().findViewById(R.id.upload_removeImage))
        // A failed upload stores no post.
        val market = File(app.cacheDir, "market.png").apply { delete() }
        // market.png was deleted just above, so its upload fails and nothing is stored; the file
        // is then rewritten with new bytes before the second try.
        click(screen, R.id.btn_post)
        assertEquals("Failed to upload. Please check your internet connection and try again.", toast())
        assertTrue(db.collection("posts").get().result.isEmpty)
        market.writeText("market")
        click(screen, R.id.btn_post)

        val post = db.collection("posts").get().result.single()
        assertEquals("Image", post["Type"])
        // The upload goes under Posts/ with a name that starts with the author's uid and an
        // underscore.
        assertTrue(post["Contents"].toString().startsWith("gs://citychapter.appspot.com/Posts/${ana}_"))
        // The stored object holds the rewritten bytes, so the file was read when posting, not when
        // it was picked.
        assertTrue(File(served(post["Contents"].toString()).path!!).readBytes().contentEquals(market.readBytes()))
        // An image post's title uses the username instead of the full name, and the missing
        // caption is stored as an empty description.
        assertEquals(listOf(listOf("ana posted a photo", "", "everyone")), notifications())
        assertEquals(served(post["Contents"].toString()), loaded(rows(home, R.id.post_lists).single().findViewById(R.id.post_contentImage)))
    }

    @Test
    fun attachmentsAreRemovedOneByOneOrAllAtOnceAndOtherMediaOpenTheirPickers() {
        user("Ana")
        val (_, screen) = createPost()
        for (name in listOf("first.png", "second.png")) {
            click(screen, R.id.btn_addImage)
            pickImage(screen, name)
        }
        click(rows(screen, R.id.upload_items).first().findViewById(R.id.upload_removeImage))
        // Removing the first row drops the first picked file from the screen's shared list, whose
        // entries keep each attachment's content path.
        assertEquals(listOf("second.png"), CreatePostActivity.list!!.map { it.contentImage.substringAfterLast('/') })

        type(screen, R.id.txt_caption, "draft")
        // Delete clears the caption and every attachment, after which posting is refused as empty.
        click(screen, R.id.btn_delete)
        assertEquals("Cleared", toast())
        assertEquals("", text(screen, R.id.txt_caption))
        assertEquals(0, rows(screen, R.id.upload_items).size)
        click(screen, R.id.btn_post)
        assertEquals("Please add some content.", toast())
        assertTrue(db.collection("posts").get().result.isEmpty)

        // Each of the other media buttons asks first in a dialog; accepting starts a chooser for
        // result with the listed request code, wrapping an intent of the given type.
        for ((button, request, type) in listOf(Triple(R.id.btn_addVideo, 1690, "video/*"), Triple(R.id.btn_addMusic, 1069, "audio/*"), Triple(R.id.btn_addFile, 6969, "*/*"))) {
            click(screen, button)
            answer(DialogInterface.BUTTON_POSITIVE)
            val picker = shadowOf(screen).nextStartedActivityForResult
            assertEquals(request, picker.requestCode)
            assertEquals(type, picker.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
        }
    }

    @Test
    fun editingAPostChangesOnlyItsCaption() {
        val ana = user("Ana")
        val id = post(ana, "Old caption")
        locationOn(BAGUIO_ADDRESS)
        val home = launch(MainHomepageActivity::class.java)
        menu(rows(home, R.id.post_lists).single().findViewById(R.id.post_settings_btn), R.id.itm_edit)
        val screen = follow(home)
        assertEquals("Old caption", text(screen, R.id.txt_caption))
        // Opened for an edit, the post button reads SAVE.
        assertEquals("SAVE", screen.findViewById<Button>(R.id.btn_post).text)

        // The whole document is read before the edit so the check can prove that every other
        // field, Date included, is unchanged.
        val before = db.collection("posts").document(id).get().result.data!!
        type(screen, R.id.txt_caption, "New caption")
        click(screen, R.id.btn_post)
        assertEquals("Post updated", toast())
        // Adding a pair to a map replaces that key, so only Description may differ.
        assertEquals(before + ("Description" to "New caption"), db.collection("posts").document(id).get().result.data)
    }
}
