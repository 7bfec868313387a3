/*
 * Tests PreviewActivity under Robolectric with the item, user and device extras that
 * CameraActivity passes. With the camera permission granted, one press of the shot button must
 * write a file in filesDir and start PhotoActivity. The intent must carry a Foto for item 7 with
 * the user, the device and version 2.3.1, plus the file's absolute path. Without the permission,
 * the screen requests it and a denial finishes the screen.
 */
package br.com.calravio.app.transcapfotos

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.Button
import org.robolectric.RuntimeEnvironment
import br.com.calravio.app.transcapfotos.model.Foto
import com.google.gson.Gson
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PreviewActivityTest {

    private val intent = Intent(RuntimeEnvironment.getApplication(), PreviewActivity::class.java)
        .putExtra("username", "JOAO").putExtra("devicename", "Phone X")
        .putExtra("item", Gson().toJson(item(7, "ABCU1234567")))

    @Test
    fun shotIsWrittenToAFileAndOpensPhotoActivityWithItsFoto() {
        // The permission is granted before setup, so onResume opens the camera and takePicture has
        // one to use.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val activity = Robolectric.buildActivity(PreviewActivity::class.java, intent).setup().get()

        // The test expects the started activity right after the click, with no waiting.
        activity.findViewById<Button>(R.id.btTirarFoto).performClick()

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(PhotoActivity::class.java.name, started.component?.className)
        val foto = Gson().fromJson(started.getStringExtra("foto"), Foto::class.java)
        assertEquals(7, foto.item_id)
        assertEquals("JOAO", foto.tirado_por)
        assertEquals("Phone X", foto.celular)
        assertEquals("2.3.1", foto.versao)
        val arquivo = File(activity.filesDir, foto.arquivo)
        assertTrue(arquivo.exists())
        assertEquals(arquivo.absolutePath, started.getStringExtra("photoFileUri"))
    }

    @Test
    fun refusedPermissionClosesTheScreen() {
        val activity = Robolectric.buildActivity(PreviewActivity::class.java, intent).setup().get()
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())

        // Robolectric does not answer the request by itself, so the denial is delivered by calling
        // the callback directly.
        activity.onRequestPermissionsResult(0, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))

        assertTrue(activity.isFinishing)
    }
}
