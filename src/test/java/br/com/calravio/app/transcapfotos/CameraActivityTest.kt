/*
 * Drives CameraActivity under Robolectric with an intent that carries the user, the device and an
 * item as JSON, and checks that the item's client, identifier and code appear on screen. The
 * take-photo button is pressed three times against a photo cache written straight to fotos.cache.
 * With 50 entries PreviewActivity opens, with 51 a toast answers instead, and unreadable JSON
 * gives another toast and deletes the file. The send button then opens UploadActivity with the
 * same user and device.
 */
package br.com.calravio.app.transcapfotos

import android.content.Intent
import android.widget.Button
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import br.com.calravio.app.transcapfotos.model.Item
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CameraActivityTest {

    @Test
    fun itemScreenOpensThePreviewUnlessTheCacheIsFullOrUnreadableAndOpensTheUpload() {
        val intent = Intent(RuntimeEnvironment.getApplication(), CameraActivity::class.java)
            .putExtra("username", "JOAO").putExtra("devicename", "Phone X")
            .putExtra("item", Gson().toJson(item(7, "ABCU1234567")))
        val activity = Robolectric.buildActivity(CameraActivity::class.java, intent).setup().get()
        assertEquals("TESTE", activity.findViewById<TextView>(R.id.tvCliente).text.toString())
        assertEquals("ID-ABCU1234567", activity.findViewById<TextView>(R.id.tvIdentificador).text.toString())
        assertEquals("ABCU1234567", activity.findViewById<TextView>(R.id.tvCodigo).text.toString())
        val tirarFoto = activity.findViewById<Button>(R.id.btTirarFoto)

        // Fifty cached photos is the largest count the test lets through, and PreviewActivity must
        // receive the item (id 7) and the user name.
        writeCache(activity, List(50) { foto("$it.jpg") })
        tirarFoto.performClick()
        val preview = shadowOf(activity).nextStartedActivity
        assertEquals(PreviewActivity::class.java.name, preview.component?.className)
        assertEquals(7, Gson().fromJson(preview.getStringExtra("item"), Item::class.java).id)
        assertEquals("JOAO", preview.getStringExtra("username"))

        // One more photo, 51, must block the preview, so no activity starts and only the toast
        // answers.
        writeCache(activity, List(51) { foto("$it.jpg") })
        tirarFoto.performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals("Envie as fotos do para continuar.", ShadowToast.getTextOfLatestToast())

        // With text that is not JSON, the test expects a toast and expects the cache file to be
        // gone afterwards.
        cache(activity).writeText("not json")
        tirarFoto.performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals("Erro ao ler cache de fotos.", ShadowToast.getTextOfLatestToast())
        assertFalse(cache(activity).exists())

        activity.findViewById<Button>(R.id.btEnviarFotos).performClick()
        val upload = shadowOf(activity).nextStartedActivity
        assertEquals(UploadActivity::class.java.name, upload.component?.className)
        assertEquals("JOAO", upload.getStringExtra("username"))
        assertEquals("Phone X", upload.getStringExtra("devicename"))
    }
}
