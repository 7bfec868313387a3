package br.com.calravio.app.transcapfotos.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import br.com.calravio.app.transcapfotos.R

/**
 * What Android's view binding generates from item_foto.xml, reduced to the members that the app
 * calls. Nothing in this build generates it.
 */
class ItemFotoBinding private constructor(val root: View) {
    val tvArquivo: TextView = root.findViewById(R.id.tvArquivo)
    val btVisualizarFoto: Button = root.findViewById(R.id.btVisualizarFoto)
    val btExcluirFoto: Button = root.findViewById(R.id.btExcluirFoto)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            bind(inflater.inflate(R.layout.item_foto, parent, attachToParent))

        fun bind(view: View) = ItemFotoBinding(view)
    }
}
