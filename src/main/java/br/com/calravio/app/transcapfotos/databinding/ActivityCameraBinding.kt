package br.com.calravio.app.transcapfotos.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import br.com.calravio.app.transcapfotos.R

/**
 * What Android's view binding generates from activity_camera.xml, reduced to the members that the app
 * calls. Nothing in this build generates it.
 */
class ActivityCameraBinding private constructor(val root: View) {
    val tvCliente: TextView = root.findViewById(R.id.tvCliente)
    val tvIdentificador: TextView = root.findViewById(R.id.tvIdentificador)
    val tvCodigo: TextView = root.findViewById(R.id.tvCodigo)
    val btTirarFoto: Button = root.findViewById(R.id.btTirarFoto)
    val btEnviarFotos: Button = root.findViewById(R.id.btEnviarFotos)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityCameraBinding(inflater.inflate(R.layout.activity_camera, null, false))
    }
}
