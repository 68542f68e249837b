package com.elnotro.biscate.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.elnotro.biscate.R

/** View binding for fragment_intro (written by hand: no binding generator runs in this build). */
class FragmentIntroBinding private constructor(val root: View) {
    val wordmark: TextView = ViewCompat.requireViewById(root, R.id.wordmark)
    val footer: View = ViewCompat.requireViewById(root, R.id.footer)
    val loginButton: Button = ViewCompat.requireViewById(root, R.id.login_button)
    val signupButton: Button = ViewCompat.requireViewById(root, R.id.signup_button)
    val googleButton: Button = ViewCompat.requireViewById(root, R.id.google_button)
    val legalText: TextView = ViewCompat.requireViewById(root, R.id.legal_text)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentIntroBinding(inflater.inflate(R.layout.fragment_intro, parent, attachToParent))
    }
}
