package br.com.calravio.app.transcapfotos.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import br.com.calravio.app.transcapfotos.R

/**
 * What Android's view binding generates from activity_main.xml, reduced to the members that the app
 * calls. Nothing in this build generates it.
 */
class ActivityMainBinding private constructor(val root: View) {
    val tvInternetStatus: TextView = root.findViewById(R.id.tvInternetStatus)
    val tvDispositivo: TextView = root.findViewById(R.id.tvDispositivo)
    val tvFreeSpace: TextView = root.findViewById(R.id.tvFreeSpace)
    val edSeuNome: EditText = root.findViewById(R.id.edSeuNome)
    val btComecar: Button = root.findViewById(R.id.btComecar)
    val btEnviarFotos: Button = root.findViewById(R.id.btEnviarFotos)
    val btTentarReconexao: Button = root.findViewById(R.id.btTentarReconexao)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false))
    }
}
