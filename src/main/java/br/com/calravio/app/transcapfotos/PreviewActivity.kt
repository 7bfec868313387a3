package br.com.calravio.app.transcapfotos

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
import android.os.Bundle
import android.view.SurfaceHolder
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import br.com.calravio.app.transcapfotos.databinding.ActivityPreviewBinding
import br.com.calravio.app.transcapfotos.model.Foto
import br.com.calravio.app.transcapfotos.model.Item
import com.google.gson.Gson
import java.io.File
import java.net.Inet4Address
import java.net.NetworkInterface
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PreviewActivity : AppCompatActivity(), SurfaceHolder.Callback {

    // Sent in every Foto, as MainActivity and UploadActivity name it.
    private val appVersion = "2.3.1"

    private lateinit var binding: ActivityPreviewBinding
    private lateinit var item: Item
    private var camera: Camera? = null
    private var surfaceReady = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPreviewBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The "item" extra holds the JSON that CameraActivity.openCameraPreviewActivity writes.
        item = Gson().fromJson(intent.extras?.getString("item"), Item::class.java)

        binding.surfaceView.holder.addCallback(this)

        // Evento de clique do botão "Tirar foto"
        binding.btTirarFoto.setOnClickListener {
            takePicture()
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 0)
        }
    }


    // === SYSTEM FUNCTIONS ===
    override fun onResume() {
        super.onResume()
        // Also runs after the permission dialog closes, so a granted camera opens here.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            camera = Camera.open()
            startPreview()
        }
    }

    override fun onPause() {
        super.onPause()
        // The camera is given back whenever this screen leaves, PhotoActivity included.
        camera?.release()
        camera = null
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (grantResults.firstOrNull() != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "Sem permissão para usar a câmera.", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surfaceReady = true
        startPreview()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surfaceReady = false
    }


    // === FUNCTIONS ===
    private fun startPreview() {
        // The preview needs both the camera and the surface, which come in either order.
        if (surfaceReady) {
            camera?.setPreviewDisplay(binding.surfaceView.holder)
            camera?.startPreview()
        }
    }

    private fun takePicture() {
        camera?.takePicture(null, null) { data, _ ->
            // The item's code and the time of the shot keep file names from repeating.
            val agora = Date()
            val arquivo = File(filesDir, "${item.codigo}_${agora.time}.jpg")
            arquivo.writeBytes(data)

            // The id is 0 because the server gives ids. UploadActivity finds the file by its name in filesDir.
            val dataHora = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(agora)
            val foto = Foto(
                0, item.id, arquivo.name,
                getIntent().extras?.getString("username").orEmpty(),
                getIntent().extras?.getString("devicename").orEmpty(),
                appVersion, getIpAddress(), dataHora, dataHora
            )

            val intent = Intent(this, PhotoActivity::class.java).apply {
                putExtra("foto", Gson().toJson(foto))
                putExtra("photoFileUri", arquivo.absolutePath)
            }

            startActivity(intent)
        }
    }

    // Endereço IPv4 do aparelho, vazio quando não há
    private fun getIpAddress(): String {
        return NetworkInterface.getNetworkInterfaces().toList()
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }
            ?.hostAddress ?: ""
    }
}
