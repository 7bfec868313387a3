package br.com.calravio.app.transcapfotos.databinding

import android.view.LayoutInflater
import android.view.SurfaceView
import android.view.View
import android.widget.Button
import br.com.calravio.app.transcapfotos.R

/**
 * What Android's view binding generates from activity_preview.xml, reduced to the members that the app
 * calls. Nothing in this build generates it.
 */
class ActivityPreviewBinding private constructor(val root: View) {
    val surfaceView: SurfaceView = root.findViewById(R.id.surfaceView)
    val btTirarFoto: Button = root.findViewById(R.id.btTirarFoto)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityPreviewBinding(inflater.inflate(R.layout.activity_preview, null, false))
    }
}
