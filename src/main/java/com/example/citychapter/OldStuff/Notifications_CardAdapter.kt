/*
 * Binds Notifications_CardModel items to ListView rows through ArrayAdapter, using the layout
 * resource passed in as resources.
 */
package com.example.citychapter.OldStuff

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.example.citychapter.R

public class Notifications_CardAdapter(var myContext: Context, var resources: Int, var items : List<Notifications_CardModel>
) : ArrayAdapter<Notifications_CardModel>(myContext, resources, items){

    /**
     * Inflates a fresh row from resources on each call and fills only the title view with the
     * card's task; names and date are not shown.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val layoutInflater: LayoutInflater = LayoutInflater.from(myContext)
        val view: View = layoutInflater.inflate(resources, null)

        val task: TextView = view.findViewById<TextView>(R.id.txt_item_notification_title)
        val card:Notifications_CardModel =items[position]
        task.text = card.task

        return view
    }

}
