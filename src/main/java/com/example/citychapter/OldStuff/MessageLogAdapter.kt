/*
 * Adapts a list of MessageLogModel items to a RecyclerView, picking one of two row layouts for the
 * whole adapter from the layoutChooser string given at construction. Rows are inflated in
 * onCreateViewHolder, and each position's item is handed to ViewHolder.bind.
 */
package com.example.citychapter.OldStuff

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.example.citychapter.MessageLogModel
import com.example.citychapter.R

class MessageLogAdapter(var context: Context, var items: List<MessageLogModel>, var layoutChooser: String)
    : RecyclerView.Adapter<MessageLogAdapter.ViewHolder>(){


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // The choice ignores viewType, so every row in one adapter uses the same layout; any value
        // other than "left" selects the else branch.
        if(layoutChooser.equals("left")){
            return ViewHolder(LayoutInflater.from(context).inflate(R.layout.message_log_right, parent, false))
        }
        else{
            return ViewHolder(LayoutInflater.from(context).inflate(R.layout.message_log_left, parent, false))
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        holder.bind(items[position])
    }

    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        fun bind(message:MessageLogModel){


        }
    }
}
