package com.elnotro.biscate.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.elnotro.biscate.R

/** View binding for item_task (written by hand: no binding generator runs in this build). */
class ItemTaskBinding private constructor(val root: View) {
    val avatar: TextView = ViewCompat.requireViewById(root, R.id.avatar)
    val title: TextView = ViewCompat.requireViewById(root, R.id.title)
    val locationRow: View = ViewCompat.requireViewById(root, R.id.location_row)
    val location: TextView = ViewCompat.requireViewById(root, R.id.location)
    val date: TextView = ViewCompat.requireViewById(root, R.id.date)
    val price: TextView = ViewCompat.requireViewById(root, R.id.price)
    val status: TextView = ViewCompat.requireViewById(root, R.id.status)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            ItemTaskBinding(inflater.inflate(R.layout.item_task, parent, attachToParent))
    }
}
