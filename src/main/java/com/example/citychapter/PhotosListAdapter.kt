/*
 * Binds a list of photo records into RecyclerView rows showing the image, caption, vote counts and
 * a shortened upload date. onCreateViewHolder inflates one row layout, and onBindViewHolder hands
 * the item at that position to ViewHolder.bind, which fills the views. A field holding the text
 * "null" counts as missing: a missing caption shows a fixed label, and a missing URL loads a
 * placeholder drawable.
 */
package com.example.citychapter

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

class PhotosListAdapter(var context: Context, var items: List<PhotosListModel>) : RecyclerView.Adapter<PhotosListAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.photos_list_item, parent, false))
    }

    override fun getItemCount(): Int {

        // The row count follows items; a list later assigned to items shows only after the adapter
        // is notified.
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        holder.bind(items[position])
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind (photo: PhotosListModel) {

            // Views are looked up again on every bind.
            val image = itemView.findViewById<ImageView>(R.id.upload_attachment_item)
            val caption = itemView.findViewById<TextView>(R.id.txt_photo_caption)
            val upvote = itemView.findViewById<TextView>(R.id.txt_upvote_count)
            val downvote = itemView.findViewById<TextView>(R.id.txt_downvote_count)
            val dateOfUpload = itemView.findViewById<TextView>(R.id.txt_photo_date)

            // Compared with the literal text "null", the form a missing value takes once turned
            // into a string.
            if (photo.caption != "null")
                caption.text = photo.caption
            else
                caption.text = "No Caption"

            upvote.text = photo.upVote
            downvote.text = photo.downVote

            // Keeps the first three space-separated words and the last one, so "a b c d e" shows
            // as "a b c e". Fewer than three words, such as a missing date's "null", show nothing.
            val date = photo.date.split(" ")
            dateOfUpload.text = if (date.size < 3) "" else date[0]+' '+date[1]+' '+date[2]+' '+date[date.size-1]

            // Glide loads asynchronously. The catch covers only exceptions thrown while the call
            // itself runs, and logs them under PHOTOSADAPTER.
            if (photo.photoUrl != "null") {
                try {
                    Glide.with(itemView.context).load(photo.photoUrl).into(image)
                }
                catch (e: Exception)
                {
                    Log.d("PHOTOSADAPTER", e.toString())
                }
            }
            else
                Glide.with(itemView.context).load(R.drawable.placeholder).into(image)
        }
    }

}
