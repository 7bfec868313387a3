package br.com.calravio.app.transcapfotos.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import br.com.calravio.app.transcapfotos.R

/**
 * What Android's view binding generates from item.xml, reduced to the members that the app
 * calls. Nothing in this build generates it.
 */
class ItemBinding private constructor(val root: View) {
    val tvCodigo: TextView = root.findViewById(R.id.tvCodigo)
    val tvCliente: TextView = root.findViewById(R.id.tvCliente)
    val tvFotos: TextView = root.findViewById(R.id.tvFotos)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            bind(inflater.inflate(R.layout.item, parent, attachToParent))

        fun bind(view: View) = ItemBinding(view)
    }
}
