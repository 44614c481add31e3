/*
 * Lists countries in a RecyclerView. Tapping a row saves its name and initial into the current
 * user's "usersSettings" document. Only after that write succeeds does it open EnvironmentVar2,
 * passing the row's document id as the "selected" extra.
 */
package com.example.citychapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

class EnvironmentList1Adapter(var context: Context, var items:List<EnvList1Model>):
    RecyclerView.Adapter<EnvironmentList1Adapter.ViewHolder>() {

    /**
     * Read once when the adapter is built, and the !! throws if no user is signed in, so the
     * adapter may only be created after sign-in.
     */
    val userID = FirebaseAuth.getInstance().currentUser!!.uid
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.environment1list_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: EnvironmentList1Adapter.ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int {
        return items.size
    }

    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        fun bind(env1: EnvList1Model){
            itemView.findViewById<TextView>(R.id.environment1_item_initials).text = env1.initial
            itemView.findViewById<TextView>(R.id.environment1_item_name).text = env1.name
            // The listener is replaced on every bind, so a recycled row always saves the item it
            // currently shows. Only a success listener is attached, so a failed write opens
            // nothing.
            itemView.setOnClickListener{
                FirebaseFirestore.getInstance()
                    .collection("usersSettings").document(userID).update(mapOf("country" to env1.name, "initialCountry" to env1.initial)).addOnSuccessListener {
                        val intent = Intent(itemView.context, EnvironmentVar2::class.java)
                        intent.putExtra("selected", env1.docID)
                        itemView.context.startActivity(intent)

                    }
            }
        }
    }

}
