package com.elnotro.biscate.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.elnotro.biscate.R

/** View binding for activity_feed (written by hand: no binding generator runs in this build). */
class ActivityFeedBinding private constructor(val root: View) {
    val subtitle: TextView = ViewCompat.requireViewById(root, R.id.subtitle)
    val roleButton: TextView = ViewCompat.requireViewById(root, R.id.role_button)
    val searchInput: EditText = ViewCompat.requireViewById(root, R.id.search_input)
    val notificationsBanner: TextView = ViewCompat.requireViewById(root, R.id.notifications_banner)
    val list: RecyclerView = ViewCompat.requireViewById(root, R.id.list)
    val empty: TextView = ViewCompat.requireViewById(root, R.id.empty)
    val loading: View = ViewCompat.requireViewById(root, R.id.loading)
    val postTask: View = ViewCompat.requireViewById(root, R.id.post_task)
    val navHome: View = ViewCompat.requireViewById(root, R.id.nav_home)
    val navBrowse: View = ViewCompat.requireViewById(root, R.id.nav_browse)
    val navTasks: View = ViewCompat.requireViewById(root, R.id.nav_tasks)
    val navMessages: View = ViewCompat.requireViewById(root, R.id.nav_messages)
    val navAccount: View = ViewCompat.requireViewById(root, R.id.nav_account)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityFeedBinding(inflater.inflate(R.layout.activity_feed, null, false))
    }
}
