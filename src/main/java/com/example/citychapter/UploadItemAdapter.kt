/*
 * Shows each attachment image in a row of the post-creation list by loading its reference through
 * Glide, and gives each row a remove button. getItemCount and binding read the list passed in,
 * while removal goes through CreatePostActivity's static list and adapter. Row counts stay correct
 * only if both refer to the same data.
 */
package com.example.citychapter

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

class UploadItemAdapter(var context: Context, var items:MutableList<UploadItemModel>) : RecyclerView.Adapter<UploadItemAdapter.ViewHolder>(){

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val itemLayout = LayoutInflater.from(context).inflate(R.layout.create_a_post_attachment_item, parent, false)

        return ViewHolder(itemLayout)
    }

    override fun getItemCount(): Int {
        return items.count()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }


    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
       fun bind(item: UploadItemModel){
           // If Glide raises IllegalArgumentException while setting up the load, the error is
           // logged and the row stays without an image instead of crashing the list.
           try {
               Glide.with(context) // the context of the current state of the app
                       .load(item.contentImage) // the link of the image
                       .into(itemView.findViewById<ImageView>(R.id.upload_attachment_item)) // where to put the image
           }catch (e: java.lang.IllegalArgumentException){
               Log.e("UPLOADITEM", e.toString())
           }

            // The listener is replaced on every bind and reads adapterPosition only at click time,
            // so it uses the row's current position even after earlier removals shift it.
            itemView.findViewById<ImageButton>(R.id.upload_removeImage).setOnClickListener{
                // Removes this row's item from the static list, which holds the same items.
                CreatePostActivity.list?.removeAt(adapterPosition)
                CreatePostActivity.globalAdapter?.notifyDataSetChanged()
            }
        }
    }
}
