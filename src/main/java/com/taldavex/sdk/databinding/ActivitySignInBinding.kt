// Generated-style view binding for res/layout/activity_sign_in.xml (this build has no view-binding generator).
package com.taldavex.sdk.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import com.taldavex.sdk.R

/**
 * The private constructor means instances come only from inflate, which casts the layout's root to
 * FrameLayout; a different root type throws ClassCastException.
 */
class ActivitySignInBinding private constructor(val root: FrameLayout) {

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false): ActivitySignInBinding =
            ActivitySignInBinding(
                inflater.inflate(R.layout.activity_sign_in, parent, attachToParent) as FrameLayout
            )
    }
}
