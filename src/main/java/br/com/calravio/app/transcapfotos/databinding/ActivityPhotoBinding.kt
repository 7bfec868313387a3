package br.com.calravio.app.transcapfotos.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import br.com.calravio.app.transcapfotos.R

/**
 * What Android's view binding generates from activity_photo.xml, reduced to the members that the app
 * calls. Nothing in this build generates it.
 */
class ActivityPhotoBinding private constructor(val root: View) {
    val imageView: ImageView = root.findViewById(R.id.imageView)
    val btnSalvarFoto: Button = root.findViewById(R.id.btnSalvarFoto)
    val btnExcluirFoto: Button = root.findViewById(R.id.btnExcluirFoto)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityPhotoBinding(inflater.inflate(R.layout.activity_photo, null, false))
    }
}
