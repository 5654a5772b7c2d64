/*
 * Shows a titled web page: the title and URL passed to the constructor go into the top bar and the
 * WebView once the view exists, and both the on-screen back button and a back press routed through
 * ActivityActions remove the fragment.
 */
package com.quadedex.connectedride.fragments.components

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.quadedex.connectedride.R
import com.quadedex.connectedride.helpers.FragmentManagerProvider
import com.quadedex.connectedride.interfaces.ActivityActions

/**
 * Shows a web page or document under a top bar with the given title and a back button.
 */
class WebViewFragment(private val title: String, private val url: String) : Fragment(), ActivityActions {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_web_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<TextView>(R.id.tvTopBar).text = title
        // The back button takes the same path as a system back press that the activity forwards
        // through ActivityActions.
        requireView().findViewById<ImageButton>(R.id.ivBack).setOnClickListener {
            onBackPressed()
        }
        requireView().findViewById<WebView>(R.id.webView).loadUrl(url)
    }

    override fun onBackPressed() {
        // Needs the fragment to be attached to an AppCompatActivity; the cast throws otherwise.
        FragmentManagerProvider.deleteFragment(activity as AppCompatActivity, this, true)
    }
}
