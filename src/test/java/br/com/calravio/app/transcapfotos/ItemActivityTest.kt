/*
 * Tests ItemActivity's list and its register form against a MockWebServer, which useServer
 * installs as RetrofitConfig's base URL before each test. That setter drops the cached service, so
 * each test gets a client for its own server. Responses are enqueued in the order the screen asks
 * for them, and waitFor runs the main looper until Retrofit's callbacks have landed. The list must
 * load on start, on pull to refresh and on return to the screen, and the form must only send codes
 * it can classify.
 */
package br.com.calravio.app.transcapfotos

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import br.com.calravio.app.transcapfotos.model.Item
import com.google.gson.Gson
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ItemActivityTest {

    @get:Rule
    val server = MockWebServer()

    @Before
    fun setUp() = useServer(server)

    @Test
    fun listShowsTheServersItemsAndReloadsOnPullAndOnReturn() {
        // There are three answers for three loads: the start gets two rows, the refresh gets a
        // 500, and the return gets one row with 1 photo.
        server.enqueue(json(Gson().toJson(listOf(item(1, "ABCU1234567", 3), item(2, "ABC1D23")))))
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(json(Gson().toJson(listOf(item(2, "ABC1D23", 1)))))
        val controller = Robolectric.buildActivity(ItemActivity::class.java).setup()
        val activity = controller.get()
        val rcv = activity.findViewById<RecyclerView>(R.id.rcvItens)

        waitFor { rcv.adapter!!.itemCount == 2 }
        // The first load asks the server for 30 items.
        assertEquals("/api/v2/itens?quantidade=30", server.takeRequest().path)
        assertEquals("ABCU1234567", row(rcv, 0).findViewById<TextView>(R.id.tvCodigo).text.toString())
        assertEquals("TESTE", row(rcv, 0).findViewById<TextView>(R.id.tvCliente).text.toString())
        assertEquals(activity.getString(R.string.tv_fotos, 3), row(rcv, 0).findViewById<TextView>(R.id.tvFotos).text.toString())

        // Pull to refresh, answered with an error: the list empties and the toast tells it
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)
        // The refresh listener is read by reflection from the library's private mListener field
        // and is called directly, as a pull would call it.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitFor { rcv.adapter!!.itemCount == 0 }
        assertEquals(activity.getString(R.string.toast_itemList_update_error), ShadowToast.getTextOfLatestToast())

        // Leaving the screen and coming back through pause, stop, restart, start and resume must
        // reload the list, which uses the third answer.
        controller.pause().stop().restart().start().resume()
        waitFor { rcv.adapter!!.itemCount == 1 }
        assertEquals(activity.getString(R.string.tv_fotos, 1), row(rcv, 0).findViewById<TextView>(R.id.tvFotos).text.toString())
    }

    @Test
    fun registerAsksTheServerForContainersAndPlatesOnly() {
        server.enqueue(json("[]"))
        val activity = Robolectric.buildActivity(ItemActivity::class.java).setup().get()
        waitFor { server.requestCount == 1 }
        server.takeRequest()
        val codigo = activity.findViewById<EditText>(R.id.edCodigo)
        val registrar = activity.findViewById<Button>(R.id.btRegistrar)

        // A code typed in lower case must be sent upper-cased. ABCU1234567 must be sent as
        // CONTAINER, while ABC1D23 and abc1234 must be sent as CAMINHAO.
        for ((typed, tipo) in listOf("abcu1234567" to "CONTAINER", "ABC1D23" to "CAMINHAO", "abc1234" to "CAMINHAO")) {
            server.enqueue(json(Gson().toJson(item(9, typed.uppercase()))))
            codigo.setText(typed)
            registrar.performClick()
            // The registered item comes back asynchronously, so the loop waits until
            // CameraActivity has been started.
            waitFor { shadowOf(activity).peekNextStartedActivity() != null }
            assertEquals("/api/v2/item?codigo=${typed.uppercase()}&tipo=$tipo", server.takeRequest().path)
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(CameraActivity::class.java.name, started.component?.className)
            assertEquals(9, Gson().fromJson(started.getStringExtra("item"), Item::class.java).id)
        }

        // ABC12345 matches neither kind, so the toast must come at once with no request. The count
        // stays at 4: one list load plus three registrations.
        codigo.setText("ABC12345")
        registrar.performClick()
        assertEquals(activity.getString(R.string.toast_register_fail), ShadowToast.getTextOfLatestToast())
        assertEquals(4, server.requestCount)

        // This clears the earlier toast, so the wait below only ends on the toast for the 500.
        ShadowToast.reset()
        server.enqueue(MockResponse().setResponseCode(500))
        codigo.setText("ABCU1234567")
        registrar.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(activity.getString(R.string.toast_register_fail), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
