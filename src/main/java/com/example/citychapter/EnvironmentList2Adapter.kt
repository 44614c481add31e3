/*
 * Lists cities and marks the one the user last picked. Tapping a row writes its name to the "city"
 * field of the user's settings document. On success the name is stored in selectedCity and every
 * row is redrawn, so only rows with that name take the primary colour.
 */
package com.example.citychapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

class EnvironmentList2Adapter(var context: Context, var items: List<EnvList2Model>): RecyclerView.Adapter<EnvironmentList2Adapter.ViewHolder>() {

    /**
     * Throws when the adapter is built if no user is signed in.
     */
    val userID = FirebaseAuth.getInstance().currentUser!!.uid
    // The last city saved; only its row is highlighted.
    var selectedCity = ""
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.environment2list_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: EnvironmentList2Adapter.ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int {
        return items.size
    }

    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        /**
         * Captured from the freshly inflated layout before any bind recolours it, so a row that is
         * no longer selected can return to its original colours.
         */
        private val defaultColors = itemView.findViewById<TextView>(R.id.environment1_item_name).textColors
        fun bind(env2: EnvList2Model){
            itemView.findViewById<TextView>(R.id.environment1_item_name).apply{
                text = env2.name
                // Matching is by name, so all rows sharing the selected name are highlighted
                // together.
                if (env2.name == selectedCity) setTextColor(context.resources.getColor(R.color.colorPrimary)) else setTextColor(defaultColors)
            }

            itemView.setOnClickListener{
                FirebaseFirestore.getInstance()
                    .collection("usersSettings").document(userID).update("city", env2.name).addOnSuccessListener {
                        selectedCity = env2.name
                        // A full refresh is needed because the row highlighted before must also
                        // rebind to drop its colour.
                        notifyDataSetChanged()
                    }
            }

        }
    }

}
