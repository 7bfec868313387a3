/*
 * Tests UploadActivity, which lists the photos in fotos.cache and sends them to the server. Files
 * and the cache are written straight into filesDir, and a MockWebServer answers each upload;
 * useServer points RetrofitConfig at it before every test. Deleting a photo needs a confirmation
 * dialog. Sending must post one request per photo whose file exists, delete each sent file and
 * empty the cache. A rejection or a dropped connection must keep the cache, show a toast and
 * re-enable the button.
 */
package br.com.calravio.app.transcapfotos

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UploadActivityTest {

    @get:Rule
    val server = MockWebServer()

    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = useServer(server)

    /**
     * Every screen gets the user JOAO and the device Phone X, and the upload URL must carry both.
     */
    private fun open(): UploadActivity {
        val intent = Intent(context, UploadActivity::class.java)
            .putExtra("username", "JOAO").putExtra("devicename", "Phone X")
        return Robolectric.buildActivity(UploadActivity::class.java, intent).setup().get()
    }

    @Test
    fun listShowsTheCachedPhotosAndDeletesOneAfterConfirming() {
        writeCache(context, listOf(foto("a.jpg"), foto("b.jpg")))
        val activity = open()
        val rcv = activity.findViewById<RecyclerView>(R.id.rcv)
        assertEquals(context.getString(R.string.pictures_quantity, 2), activity.findViewById<TextView>(R.id.tvQtdFotos).text.toString())
        assertEquals("a.jpg", row(rcv, 0).findViewById<TextView>(R.id.tvArquivo).text.toString())

        row(rcv, 0).findViewById<Button>(R.id.btVisualizarFoto).performClick()
        assertEquals("Ainda não é possível visualizar as fotos.", ShadowToast.getTextOfLatestToast())

        // The delete button only opens an AlertDialog. The cache changes after the dialog's
        // positive button is pressed and the main looper has run.
        row(rcv, 0).findViewById<Button>(R.id.btExcluirFoto).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(foto("b.jpg")), readCache(context))
        assertEquals(context.getString(R.string.pictures_quantity, 1), activity.findViewById<TextView>(R.id.tvQtdFotos).text.toString())
    }

    @Test
    fun sendUploadsEachPhotoSkipsAMissingFileAndEmptiesTheCache() {
        // b.jpg is listed in the cache but has no file, so only a and c may be sent: two answers
        // are queued and two requests are expected.
        File(context.filesDir, "a.jpg").writeText("a")
        File(context.filesDir, "c.jpg").writeText("c")
        writeCache(context, listOf(foto("a.jpg", 7), foto("b.jpg", 8), foto("c.jpg", 9)))
        repeat(2) { server.enqueue(json("""{"code":200,"status":"success","message":"ok"}""")) }
        val activity = open()
        val enviar = activity.findViewById<Button>(R.id.btEnviarFotos)

        enviar.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Envio de fotos concluído!" }

        for ((arquivo, item) in listOf("a.jpg" to 7, "c.jpg" to 9)) {
            val request = server.takeRequest()
            // Each upload carries the item, the user, the URL-encoded device and the app version
            // in the query, and sends the file as the multipart part arquivo.
            assertEquals("/api/v2/safe-upload?item=$item&usuario=JOAO&dispositivo=Phone%20X&versao=2.3.1", request.path)
            assertTrue(request.body.readUtf8().contains("name=\"arquivo\"; filename=\"$arquivo\""))
            // A sent file must be gone from filesDir.
            assertFalse(File(context.filesDir, arquivo).exists())
        }
        assertEquals(2, server.requestCount)
        // The cache is left as an empty JSON list rather than deleted, and the button must be
        // enabled again.
        assertEquals(emptyList<Any>(), readCache(context))
        assertEquals(context.getString(R.string.no_upload), activity.findViewById<TextView>(R.id.tvUpload).text.toString())
        assertTrue(enviar.isEnabled)
    }

    @Test
    fun rejectionOrConnectionFailureStopsAndKeepsTheCacheAndAMissingCacheHasNothingToSend() {
        File(context.filesDir, "a.jpg").writeText("a")
        writeCache(context, listOf(foto("a.jpg")))
        server.enqueue(MockResponse().setResponseCode(500))
        val activity = open()
        val enviar = activity.findViewById<Button>(R.id.btEnviarFotos)

        enviar.performClick()
        // Waiting for the button to be enabled again is how the test knows the send has ended.
        waitFor { enviar.isEnabled }
        assertEquals(1, server.requestCount)
        assertEquals("O servidor recusou a foto. Tente novamente.", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(foto("a.jpg")), readCache(context))

        // A connection dropped at the start must give a different toast and must also keep the
        // cache.
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START))
        enviar.performClick()
        waitFor { enviar.isEnabled }
        assertEquals("Não foi possível se conectar ao servidor! Tente novamente.", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(foto("a.jpg")), readCache(context))

        // With no cache file the toast comes at once, with no request and no wait.
        cache(context).delete()
        enviar.performClick()
        assertEquals("Não há fotos a serem enviadas.", ShadowToast.getTextOfLatestToast())
        assertTrue(enviar.isEnabled)
    }
}
