package br.com.calravio.app.transcapfotos.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import br.com.calravio.app.transcapfotos.R

/**
 * What Android's view binding generates from activity_item.xml, reduced to the members that the app
 * calls. Nothing in this build generates it.
 */
class ActivityItemBinding private constructor(val root: View) {
    val edCodigo: EditText = root.findViewById(R.id.edCodigo)
    val btRegistrar: Button = root.findViewById(R.id.btRegistrar)
    val swipeContainer: SwipeRefreshLayout = root.findViewById(R.id.swipeContainer)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityItemBinding(inflater.inflate(R.layout.activity_item, null, false))
    }
}
