/*
 * Stand-in for Sceneform's ArFragment (com.google.ar.sceneform.ux), which no registry here serves:
 * an androidx Fragment whose view holds an ArSceneView with its own Session; the scene runs frames
 * while the fragment is resumed. No camera is opened and no permission is asked for.
 * Offers what the app calls: arSceneView.
 */
package com.google.ar.sceneform.ux

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.google.ar.core.Config
import com.google.ar.core.Session
import com.google.ar.sceneform.ArSceneView

open class ArFragment : Fragment() {

    lateinit var arSceneView: ArSceneView
        private set

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = FrameLayout(inflater.context)
        arSceneView = ArSceneView(inflater.context)
        root.addView(arSceneView, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val session = Session(inflater.context)
        session.configure(Config(session))
        arSceneView.setupSession(session)
        return root
    }

    override fun onResume() {
        super.onResume()
        arSceneView.resume()
    }

    override fun onPause() {
        arSceneView.pause()
        super.onPause()
    }
}
