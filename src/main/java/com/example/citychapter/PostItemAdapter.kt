/*
 * Shows a mutable list of posts in a RecyclerView and wires each row to Firestore and Firebase
 * Storage for the live data a post needs. Binding a row sets its tag to the post, then starts
 * several independent lookups: the author's profile, the post's vote counts, the current user's up
 * and down votes, and whether they follow the author. Each callback checks the tag before touching
 * the row. Per-bind local variables are shared between those callbacks and the click listeners, so
 * the vote and follow buttons act on whatever the lookups have found so far. The signed-in user's
 * id is read once, when the adapter is built.
 */
package com.example.citychapter

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage

import kotlinx.android.synthetic.main.post_item.view.*

class PostItemAdapter(var context: Context, var items: MutableList<PostItemModel>) : RecyclerView.Adapter<PostItemAdapter.ViewHolder>() {

    // Read once at construction and used for ownership, vote and follow queries. The !! throws if
    // nobody is signed in, so the adapter must be created only after sign-in.
    val userID = FirebaseAuth.getInstance().currentUser!!.uid

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PostItemAdapter.ViewHolder {
        // Passes the parent so the layout's parameters resolve, but leaves attaching to
        // RecyclerView (false).
        val itemView = LayoutInflater.from(context).inflate(R.layout.post_item, parent, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        // The count follows the list as it is now; RecyclerView sees edits to the list only
        // through the usual notify calls.
        return items.size
    }

    override fun onBindViewHolder(holder: PostItemAdapter.ViewHolder, position: Int) {
        val item = items[position]

        holder.bind(item)
    }


    // Inner so bind can reach the adapter's context and userID.
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Each call replaces every click listener on the row, so listeners always close over this
         * call's post and locals, never a previous row's.
         */
        fun bind(post: PostItemModel) {
            // Each lookup below returns without touching the row once the row is bound to
            // another post.
            itemView.tag = post
            // Set only when the profile lookup returns; follow and unfollow toasts made earlier
            // show an empty name.
            var displayName = ""
            FirebaseFirestore.getInstance().collection("users").document(post.userID).get().addOnSuccessListener { document ->
                if (itemView.tag != post) return@addOnSuccessListener
                // toString on a missing field gives the text "null", hence the string comparison;
                // without a username the row falls back to first and last name joined by a space.
                if (document.get("username").toString() != "null" && !document.get("username").toString().isBlank()) {
                    itemView.post_username.text = document.get("username").toString()
                    displayName = document.get("username").toString()
                } else {
                    itemView.post_username.text = "${document.get("firstname")} ${document.get("lastname")}"
                    displayName = "${document.get("firstname")} ${document.get("lastname")}"
                }

                if (document.get("avatar").toString() != "null" && !document.get("avatar").toString().isNullOrEmpty()) {
                    try {
                        // getReferenceFromUrl accepts only Firebase Storage URLs and throws
                        // IllegalArgumentException for others, so the catch below loads the value
                        // as an ordinary image URL.
                        val storageRef = FirebaseStorage.getInstance()
                            .getReferenceFromUrl(document.get("avatar").toString())
                        storageRef.downloadUrl.addOnSuccessListener {
                            if (itemView.tag != post) return@addOnSuccessListener
                            Glide.with(itemView.context).load(it)
                                .into(itemView.post_profileImage)
                        }
                    } catch (e: IllegalArgumentException) {
                        Log.e("POSTS", e.toString())
                        Glide.with(itemView.context).load(document.get("avatar").toString())
                            .into(itemView.post_profileImage)
                    }
                } else {
                    // Missing avatar shows the bundled placeholder, which also overwrites any
                    // image left from a recycled row.
                    Glide.with(context).load(R.drawable.placeholder)
                        .into(itemView.post_profileImage)
                }
            }

            // Keeps tokens 0–3 and 5, dropping token 4. For example, "a b c d e f" shows as "a b c
            // d f". Fewer than six tokens throw an index error, and the catch then shows the raw
            // date.
            val array = post.date.split(" ")
            try {
                itemView.post_date.text = "${array[0]} ${array[1]} ${array[2]} ${array[3]} ${array[5]}"
            } catch (e: Exception) {
                Log.e("POSTITEMADAPTER", e.toString())
                itemView.post_date.text = post.date
            }

            // The literal "null" is treated like a blank description and hides the caption.
            if (post.description != "null" && !post.description.isNullOrBlank()) {
                itemView.post_caption.visibility = View.VISIBLE
                itemView.post_caption.text = post.description
            } else {
                itemView.post_caption.visibility = View.GONE
            }

            // Counts characters, not rendered lines. A 101-character caption gets the button and
            // starts clamped to 7 lines.
            if (post.description.length <= 100) {
                itemView.post_seeMore_btn.visibility = View.GONE
            } else {
                itemView.post_seeMore_btn.visibility = View.VISIBLE

                itemView.post_caption.maxLines = 7

                itemView.post_seeMore_btn.setOnClickListener {
                    // Collapsed state is any limit of 7 or fewer; expanding lifts the limit.
                    if (itemView.post_caption.maxLines <= 7) {
                        itemView.post_caption.maxLines = Int.MAX_VALUE
                    } else {
                        itemView.post_caption.maxLines = 7
                    }
                }

            }

            // Holds the image for the edit screen: an ordinary URL as it is, a storage reference's
            // download URL once it arrives, so tapping Edit earlier passes an empty string.
            var editContent = ""
            // The text "null" marks a post with no attachment. The edit screen then receives
            // "null" as its content.
            if (post.contentImage != "null") {
                itemView.layout_attachment_post.visibility = View.VISIBLE
                itemView.post_contentImage.visibility = View.VISIBLE
                try {
                    // Same Storage-or-plain-URL handling as the avatar, but any exception falls
                    // back to loading the string directly.
                    val storageRef = FirebaseStorage.getInstance()
                        .getReferenceFromUrl(post.contentImage)
                    storageRef.downloadUrl.addOnSuccessListener {
                        if (itemView.tag != post) return@addOnSuccessListener
                        editContent = it.toString()
                        Glide.with(itemView.context).load(it).into(itemView.post_contentImage)
                    }
                } catch (e: Exception) {
                    editContent = post.contentImage
                    Glide.with(itemView.context).load(post.contentImage)
                        .into(itemView.post_contentImage)
                    Log.e("POSTS | Content", e.toString())
                    Log.e("POSTS | Content", post.contentImage)
                }
            } else {
                editContent = "null"
                itemView.post_contentImage.visibility = View.GONE
                itemView.layout_attachment_post.visibility = View.GONE

            }

            // Only the author sees the settings menu.
            if (post.userID == userID) {
                itemView.post_settings_btn.visibility = View.VISIBLE
                itemView.post_settings_btn.setOnClickListener {
                    val popup = PopupMenu(itemView.context, it)
                    popup.inflate(R.menu.postitem_menu)

                    popup.setOnMenuItemClickListener { menu ->
                        if (menu.title.toString() == "Edit") {
                            // Type is always "Image". FLAG_ACTIVITY_NEW_TASK is needed because
                            // starting an activity from a context that is not an Activity requires
                            // it.
                            val intent = Intent(itemView.context, CreatePostActivity::class.java).apply {
                                putExtra("Status", "Edit")
                                putExtra("Caption", post.description)
                                putExtra("Content", editContent)
                                putExtra("Type", "Image")
                                putExtra("documentID", post.documentID)
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            }
                            context.startActivity(intent)
                        } else if (menu.title.toString() == "Delete") {
                            // Deleting only sets isActive to false. The post stays in this
                            // adapter's list, and the row is not removed here.
                            FirebaseFirestore.getInstance().collection("posts")
                                .document(post.documentID)
                                .update("isActive", false)
                                .addOnSuccessListener {
                                    Toast.makeText(context, "Post Deleted", Toast.LENGTH_SHORT).show()
                                }
                        } else {
                            // Any other title only shows a toast.
                            Toast.makeText(context, "Hacker", Toast.LENGTH_SHORT).show()
                        }
                        true
                    }
                    popup.show()

                }
            } else {
                itemView.post_settings_btn.visibility = View.GONE
            }

            // Counts are read once per bind. The vote buttons change the stored counters and the
            // highlight but not these texts, so new counts appear on the next bind.
            FirebaseFirestore.getInstance().collection("posts").document(post.documentID)
                .get()
                .addOnSuccessListener { document ->
                    if (itemView.tag != post) return@addOnSuccessListener
                    itemView.txt_upvote_count.text = document.get("UpVote").toString()
                    itemView.txt_downvote_count.text = document.get("DownVote").toString()
                }

            // Starts true and is corrected by the query below; until that query returns, a tap on
            // the upvote button takes the remove branch, which waits for a known vote document.
            var upVote = true
            val upVoteTxt = itemView.txt_upvote
            // Id of the current user's upvote document. It is empty while unknown and after
            // removal, and the remove branch waits on it.
            var upVoteDoc = ""

            FirebaseFirestore.getInstance().collection("postsVotes")
                .whereEqualTo("reference", post.documentID)
                .whereEqualTo("userID", userID)
                .whereEqualTo("status", "UpVote")
                .get()
                .addOnSuccessListener {
                    if (itemView.tag != post) return@addOnSuccessListener
                    // No match means no upvote; the label is dimmed and upVote corrected to false.
                    // With several matches, the loop keeps the last id.
                    if (it.isEmpty) {
                        upVote = false
                        upVoteTxt.setTextColor(upVoteTxt.context.resources.getColor(R.color.colorMonotone4))
                        upVoteTxt.setTypeface(null, Typeface.NORMAL)
                    } else {
                        upVote = true
                        for (document in it) {
                            upVoteDoc = document.id
                        }
                        upVoteTxt.setTextColor(upVoteTxt.context.resources.getColor(R.color.colorPrimary))
                        upVoteTxt.setTypeface(null, Typeface.BOLD)
                    }
                }

            // Starts true like upVote. While either flag is true, the opposite add branch is
            // blocked, so no vote can be added until both queries return.
            var downVote = true
            val downVoteTxt = itemView.postDownVoteTxt
            // Id of the current user's downvote document; empty means unknown.
            var downVoteDoc = ""

            FirebaseFirestore.getInstance().collection("postsVotes")
                .whereEqualTo("reference", post.documentID)
                .whereEqualTo("userID", userID)
                .whereEqualTo("status", "DownVote")
                .get()
                .addOnSuccessListener {
                    if (itemView.tag != post) return@addOnSuccessListener
                    if (it.isEmpty) {
                        downVote = false
                        downVoteTxt.setTextColor(upVoteTxt.context.resources.getColor(R.color.colorMonotone4))
                        downVoteTxt.setTypeface(null, Typeface.NORMAL)
                    } else {
                        downVote = true
                        for (document in it) {
                            downVoteDoc = document.id
                        }
                        downVoteTxt.setTextColor(upVoteTxt.context.resources.getColor(R.color.colorPrimary))
                        downVoteTxt.setTypeface(null, Typeface.BOLD)
                    }
                }

            // Toggles the upvote. A tap while a downvote exists does nothing, because adding
            // requires downVote to be false.
            itemView.tempBtn1.setOnClickListener {
                if (upVote) {
                    // remove upvote, once the vote's document is known: before the lookup or the
                    // add returns the tap does nothing
                    if (upVoteDoc.isEmpty()) return@setOnClickListener
                    // The flag and highlight change at once. The counter decrement and vote
                    // deletion are sent without waiting for either to finish.
                    upVote = false
                    upVoteTxt.setTextColor(upVoteTxt.context.resources.getColor(R.color.colorMonotone4))
                    upVoteTxt.setTypeface(null, Typeface.NORMAL)

                    FirebaseFirestore.getInstance().collection("posts")
                        .document(post.documentID)
                        .update("UpVote", FieldValue.increment(-1))

                    FirebaseFirestore.getInstance().collection("postsVotes")
                        .document(upVoteDoc).delete()
                    // Cleared so a later remove cannot delete the same document twice. The next
                    // tap takes the add branch.
                    upVoteDoc = ""

                } else {
                    // add upvote
                    if (!downVote) {
                        // Set before the write, so a second tap takes the remove branch and is
                        // ignored until the add returns the new id. The counter is incremented
                        // only after the vote document exists.
                        upVote = true
                        upVoteTxt.setTextColor(upVoteTxt.context.resources.getColor(R.color.colorPrimary))
                        upVoteTxt.setTypeface(null, Typeface.BOLD)
                        FirebaseFirestore.getInstance().collection("postsVotes").add(mapOf(
                            "userID" to userID,
                            "status" to "UpVote",
                            "reference" to post.documentID,
                            "timestamp" to FieldValue.serverTimestamp()
                        ))
                            .addOnSuccessListener { voteRef ->
                                upVoteDoc = voteRef.id
                                FirebaseFirestore.getInstance()
                                    .collection("posts")
                                    .document(post.documentID)
                                    .update("UpVote", FieldValue.increment(1))
                            }
                    }
                }
            }

            // Mirrors the upvote toggle for downvotes. Adding requires upVote to be false.
            itemView.tempBtn2.setOnClickListener {
                if (downVote) {
                    // remove downvote, once the vote's document is known
                    if (downVoteDoc.isEmpty()) return@setOnClickListener
                    // Flag and highlight change before the counter decrement and deletion, which
                    // are not awaited.
                    downVote = false
                    downVoteTxt.setTextColor(upVoteTxt.context.resources.getColor(R.color.colorMonotone4))
                    downVoteTxt.setTypeface(null, Typeface.NORMAL)

                    FirebaseFirestore.getInstance().collection("posts")
                        .document(post.documentID)
                        .update("DownVote", FieldValue.increment(-1))

                    FirebaseFirestore.getInstance().collection("postsVotes")
                        .document(downVoteDoc).delete()
                    // Cleared so the next tap adds a new downvote instead of deleting again.
                    downVoteDoc = ""
                } else {
                    // add downvote
                    if (!upVote) {
                        // As with upvotes, the id arrives only after the add succeeds, and the
                        // counter follows it.
                        downVote = true
                        downVoteTxt.setTextColor(upVoteTxt.context.resources.getColor(R.color.colorPrimary))
                        downVoteTxt.setTypeface(null, Typeface.BOLD)
                        FirebaseFirestore.getInstance().collection("postsVotes").add(mapOf(
                            "userID" to userID,
                            "status" to "DownVote",
                            "reference" to post.documentID,
                            "timestamp" to FieldValue.serverTimestamp()
                        ))
                            .addOnSuccessListener { voteRef ->
                                downVoteDoc = voteRef.id
                                FirebaseFirestore.getInstance()
                                    .collection("posts")
                                    .document(post.documentID)
                                    .update("DownVote", FieldValue.increment(1))
                            }
                    }
                }
            }

            // Share is not wired to anything yet; it only shows a notice.
            itemView.tempBtn4.setOnClickListener {
                Toast.makeText(context, "Sadly, sharing is not yet supported. We will inform you once it is available. Please visit our website at sample-site.example. Thank you!", Toast.LENGTH_LONG).show()
            }

            // Id of the follow record linking the current user to the author. It is empty until a
            // lookup or follow supplies it.
            var doc = ""
            if (post.userID != userID) {
                itemView.post_follow_btn.visibility = View.VISIBLE
                // Follow records store the follower in reference and the followed user in userID,
                // so this looks for the current user following the post's author.
                FirebaseFirestore.getInstance().collection("followers")
                    .whereEqualTo("reference", userID)
                    .whereEqualTo("userID", post.userID)
                    .get()
                    .addOnSuccessListener { document ->
                        if (itemView.tag != post) return@addOnSuccessListener
                        if (!document.isEmpty) {
                            itemView.post_follow_btn.text = "Unfollow"
                            for (followDoc in document) {
                                doc = followDoc.id
                            }
                        } else {
                            itemView.post_follow_btn.text = "Follow"
                        }
                    }
            } else {
                // Hidden on the user's own posts, though the listener below is still attached.
                itemView.post_follow_btn.visibility = View.GONE
            }

            itemView.post_follow_btn.setOnClickListener {
                // The button's state is read from its label, so the label text must stay exactly
                // "Unfollow" or "Follow".
                if (itemView.post_follow_btn.text == "Unfollow") {
                    // doc is set by the lookup query, or by a follow made in this bind; a label
                    // left by a previous row, before the lookup returns, is ignored.
                    if (doc.isEmpty()) return@setOnClickListener
                    FirebaseFirestore.getInstance().collection("followers").document(doc).delete().addOnSuccessListener {
                        itemView.post_follow_btn.text = "Follow"
                        Toast.makeText(context, "Unfollowed $displayName", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    // Adds a new record without checking for an existing one. The label and doc
                    // change only after the write succeeds.
                    FirebaseFirestore.getInstance().collection("followers").add(hashMapOf(
                        "reference" to userID,
                        "userID" to post.userID,
                        "status" to "follower",
                        "timestamp" to FieldValue.serverTimestamp()
                    )).addOnSuccessListener {
                        doc = it.id
                        itemView.post_follow_btn.text = "Unfollow"
                        Toast.makeText(context, "Followed $displayName", Toast.LENGTH_SHORT).show()
                    }
                }
            }

            // Comment button only shows a notice.
            itemView.tempBtn3.setOnClickListener {
                Toast.makeText(context, "Sadly, commenting is not yet supported. We will inform you once it is available. Please visit our website at sample-site.example. Thank you!", Toast.LENGTH_LONG).show()
            }

            itemView.post_profileImage.setOnClickListener {
                // Opens the author's account page, keyed by their user id, with the same new-task
                // flag as the edit screen.
                val next = Intent(itemView.context, ViewAccountActivity::class.java)
                next.putExtra("userID", post.userID)
                next.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(next)
            }

        }

    }
}
