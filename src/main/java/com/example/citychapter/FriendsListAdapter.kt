/*
 * Binds a list of FriendsItemModel into friendlist_item rows that show a photo, a name and an
 * optional username, and opens ViewAccountActivity with the friend's userID when a row is tapped.
 * A photo goes through a Firebase Storage reference to an asynchronous download URL before Glide
 * loads it, and the row's tag keeps a recycled row from showing the wrong image.
 */
package com.example.citychapter

import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.firebase.storage.FirebaseStorage

class FriendsListAdapter(
    var context: Context,
    var items: List<FriendsItemModel>
): RecyclerView.Adapter<FriendsListAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        var view = LayoutInflater.from(context).inflate(R.layout.friendlist_item,parent,false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        var item = items.get(position)
        holder.bind(item)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        fun bind(friends : FriendsItemModel){
            var profilePicture = itemView.findViewById<ImageView>(R.id.friend_item_prof_photo)
            var fName = itemView.findViewById<TextView>(R.id.friend_item_name)
            var username = itemView.findViewById<TextView>(R.id.friend_item_username)
            // The tag is set before any download starts, so a listener left over from an earlier
            // bind of this reused row sees a different tag.
            itemView.tag = friends

            // Compares against the literal text "null", not a Kotlin null, and that text selects
            // the placeholder.
            if(friends.profilePicture != "null"){
                try {
                    val ref = FirebaseStorage.getInstance()
                        .getReferenceFromUrl(friends.profilePicture)
                    // The download URL arrives asynchronously; if the holder has been rebound by
                    // then, the row's tag names another friend and the old image is dropped.
                    ref.downloadUrl.addOnSuccessListener{
                        if (itemView.tag == friends) Glide.with(context).load(it).into(profilePicture)
                    }
                } catch (e: IllegalArgumentException){
                    // Not a Firebase Storage URL, load it directly
                    Log.e("FRIENDSLISTADAPTER", e.toString())
                    Glide.with(context).load(friends.profilePicture).into(profilePicture)
                }
            } else {
                // Loading through Glide, rather than setting the image directly, also replaces any
                // earlier Glide request on this recycled ImageView.
                Glide.with(context).load(R.drawable.placeholder).into(profilePicture)
            }

            fName.text = friends.name

            // Both branches set visibility because the row is reused and may still carry the
            // previous friend's state.
            if(friends.username != "null"){
                username.text = friends.username
                username.visibility = View.VISIBLE
            } else {
                username.visibility = View.GONE
            }

            itemView.setOnClickListener {
                val intent = Intent(context, ViewAccountActivity::class.java)
                intent.putExtra("userID", friends.userID)
                // Required because context need not be an Activity, and starting an activity from
                // another context without this flag fails.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intent)
            }

        }
    }

}
