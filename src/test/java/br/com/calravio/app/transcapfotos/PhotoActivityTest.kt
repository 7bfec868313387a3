/*
 * Tests PhotoActivity, which shows a taken picture and either keeps its Foto or throws the file
 * away. Each case writes a 4x4 PNG to filesDir and passes the Foto JSON and the file's path, the
 * same two extras PreviewActivity sends. Saving must append to fotos.cache, show a toast and
 * finish. Discarding must delete the file, leave the cache as it was and finish.
 */
package br.com.calravio.app.transcapfotos

import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.widget.Button
import android.widget.ImageView
import com.google.gson.Gson
import com.squareup.picasso.PicassoProvider
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PhotoActivityTest {

    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Picasso takes its context from this provider, so the provider must be set up before the
        // screen loads the image.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
    }

    private fun open(arquivo: File): PhotoActivity {
        // Real image bytes are needed so the picture can be decoded, and the .jpg name does not
        // matter to the decoder.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, arquivo.outputStream())
        val intent = Intent(context, PhotoActivity::class.java)
            .putExtra("foto", Gson().toJson(foto(arquivo.name)))
            .putExtra("photoFileUri", arquivo.absolutePath)
        return Robolectric.buildActivity(PhotoActivity::class.java, intent).setup().get()
    }

    @Test
    fun saveShowsThePictureAndAppendsTheFotoToTheCache() {
        val activity = open(File(context.filesDir, "a.jpg"))
        val imageView = activity.findViewById<ImageView>(R.id.imageView)
        // The image is loaded off the main thread. Up to 50 rounds of 20 ms real sleep plus idling
        // the main looper, about a second in all, wait for the drawable.
        for (step in 1..50) {
            if (imageView.drawable != null) break
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
        assertNotNull(imageView.drawable)

        activity.findViewById<Button>(R.id.btnSalvarFoto).performClick()
        assertEquals(listOf(foto("a.jpg")), readCache(context))
        assertEquals(context.getString(R.string.picture_taken), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)

        // A second save must append, keeping the order a.jpg then b.jpg.
        open(File(context.filesDir, "b.jpg")).findViewById<Button>(R.id.btnSalvarFoto).performClick()
        assertEquals(listOf("a.jpg", "b.jpg"), readCache(context).map { it.arquivo })
    }

    @Test
    fun discardDeletesTheFileAndLeavesTheCache() {
        // The cache is filled first to show that discarding leaves existing entries untouched.
        writeCache(context, listOf(foto("a.jpg")))
        val arquivo = File(context.filesDir, "b.jpg")
        val activity = open(arquivo)

        activity.findViewById<Button>(R.id.btnExcluirFoto).performClick()

        assertFalse(arquivo.exists())
        assertEquals(listOf(foto("a.jpg")), readCache(context))
        assertTrue(activity.isFinishing)
    }
}
