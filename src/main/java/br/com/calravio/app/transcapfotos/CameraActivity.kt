/*
 * Shows the item received from the launching Intent and sends the user either to photo capture or
 * to upload. onCreate must run first, because it decodes the item and reads username and
 * devicename from the Intent. Both navigation methods forward those values. Photo capture is
 * allowed only when there is enough free storage and the local photo cache is not too large.
 */
package br.com.calravio.app.transcapfotos

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import br.com.calravio.app.transcapfotos.databinding.ActivityCameraBinding
import br.com.calravio.app.transcapfotos.model.Foto
import br.com.calravio.app.transcapfotos.model.Item
import com.google.gson.Gson
import java.io.File
import java.io.InputStreamReader
import kotlin.text.Charsets

class CameraActivity : AppCompatActivity() {

    private lateinit var binding: ActivityCameraBinding
    private lateinit var item: Item
    private lateinit var username: String
    private lateinit var devicename: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCameraBinding.inflate(layoutInflater)
        setContentView(binding.root)

        username = intent.extras?.getString("username").toString()
        devicename = intent.extras?.getString("devicename").toString()

        val gson = Gson()
        // The item arrives as a Gson JSON string from ItemActivity and is re-encoded the same way
        // when passed on to PreviewActivity.
        item = gson.fromJson(intent.extras?.getString("item"), Item::class.java)

        binding.tvCliente.text = item.cliente.nome_encurtado
        binding.tvIdentificador.text = item.identificador
        binding.tvCodigo.text = item.codigo

        binding.btTirarFoto.setOnClickListener {
            openCameraPreviewActivity()
        }

        binding.btEnviarFotos.setOnClickListener {
            openUploadActivity()
        }
    }

    // === FUNCTIONS ===
    private fun openCameraPreviewActivity() {
        // freeSpace is in bytes, and three divisions by 1024 give GiB, so 1.5 GiB free is refused
        // while 2.0 GiB passes.
        if (filesDir.freeSpace/1024f/1024f/1024f < 2.0) {
            Toast.makeText(this, "Espaço insuficiente para armazenar fotos.", Toast.LENGTH_SHORT).show()
            return
        }

        val arquivoFotos = File(this.filesDir, "fotos.cache")
        // fotos.cache holds a JSON array of Foto, and only its length is used; an absent file
        // counts as zero photos.
        val fotosCache = if (arquivoFotos.exists()) {
            try {
                val gson = Gson()
                InputStreamReader(arquivoFotos.inputStream(), Charsets.UTF_8).use { gson.fromJson(it, Array<Foto>::class.java) }.size
            } catch (e: Exception) {
                Toast.makeText(this, "Erro ao ler cache de fotos.", Toast.LENGTH_SHORT).show()
                // An unreadable or unparsable cache is deleted so the next tap starts from zero,
                // but this tap still stops here.
                arquivoFotos.delete()
                return
            }
        } else {
            0
        }

        // Up to 50 cached photos are allowed; at 51 the user must upload before taking more.
        if (fotosCache > 50) {
            Toast.makeText(this, "Envie as fotos do para continuar.", Toast.LENGTH_SHORT).show()
            return
        }

        val intent = Intent(this, PreviewActivity::class.java).apply {
            // These values come from the launching Intent's extras, not from the fields set in
            // onCreate.
            putExtra("username", getIntent().extras?.getString("username"))
            putExtra("devicename", getIntent().extras?.getString("devicename"))
            putExtra("item", Gson().toJson(item))
        }

        startActivity(intent)
    }

    private fun openUploadActivity() {
        val intent = Intent(this, UploadActivity::class.java).apply {
            putExtra("username", username)
            putExtra("devicename", devicename)
        }

        startActivity(intent)
    }
}
