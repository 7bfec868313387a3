package br.com.calravio.app.transcapfotos

import android.content.Context
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import br.com.calravio.app.transcapfotos.model.Cliente
import br.com.calravio.app.transcapfotos.model.Foto
import br.com.calravio.app.transcapfotos.model.Item
import br.com.calravio.app.transcapfotos.model.retrofit.RetrofitConfig
import com.google.gson.Gson
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.robolectric.Shadows.shadowOf

/** Points the app at [server], as the base URL setting of RetrofitConfig allows. */
fun useServer(server: MockWebServer) {
    RetrofitConfig.baseUrl = server.url("/api/v2/").toString()
}

fun json(body: String): MockResponse = MockResponse().setBody(body)

/** Runs the main looper until [done] holds: Retrofit's callbacks are posted there from OkHttp's thread. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

fun item(id: Int, codigo: String, fotos: Int = 0) =
    Item(id, Cliente(1, "Cliente Teste", "TESTE", "", ""), "CONTAINER", codigo, "ID-$codigo", fotos, "TESTE/$codigo", "", "")

fun foto(arquivo: String, itemId: Int = 7) = Foto(0, itemId, arquivo, "JOAO", "Phone X", "2.3.1", "", "", "")

fun cache(context: Context) = File(context.filesDir, "fotos.cache")

fun writeCache(context: Context, fotos: List<Foto>) = cache(context).writeText(Gson().toJson(fotos))

fun readCache(context: Context): List<Foto> = Gson().fromJson(cache(context).readText(), Array<Foto>::class.java).toList()

/** Lays [rcv] out so that its rows exist, and gives the row at [position]. */
fun row(rcv: RecyclerView, position: Int): View {
    rcv.measure(0, 0)
    rcv.layout(0, 0, 1000, 2000)
    return rcv.findViewHolderForAdapterPosition(position)!!.itemView
}
