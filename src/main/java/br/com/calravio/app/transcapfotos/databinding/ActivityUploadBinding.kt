package br.com.calravio.app.transcapfotos.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import br.com.calravio.app.transcapfotos.R

/**
 * What Android's view binding generates from activity_upload.xml, reduced to the members that the app
 * calls. Nothing in this build generates it.
 */
class ActivityUploadBinding private constructor(val root: View) {
    val tvQtdFotos: TextView = root.findViewById(R.id.tvQtdFotos)
    val tvUpload: TextView = root.findViewById(R.id.tvUpload)
    val progressBar: ProgressBar = root.findViewById(R.id.progressBar)
    val btEnviarFotos: Button = root.findViewById(R.id.btEnviarFotos)
    val swipeContainer: SwipeRefreshLayout = root.findViewById(R.id.swipeContainer)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityUploadBinding(inflater.inflate(R.layout.activity_upload, null, false))
    }
}
