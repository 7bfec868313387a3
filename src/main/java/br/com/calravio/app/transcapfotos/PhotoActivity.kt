/*
 * Previews a captured photo and lets the user either discard it or record it in the cache. The
 * photo's metadata arrives as JSON in the foto extra, and the image path arrives in photoFileUri.
 * Picasso shows the file scaled to fit the view. Saving reads fotos.cache, appends the new entry
 * and rewrites the whole JSON list, after which the screen closes.
 */
package br.com.calravio.app.transcapfotos

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import br.com.calravio.app.transcapfotos.databinding.ActivityPhotoBinding
import br.com.calravio.app.transcapfotos.model.Foto
import com.google.gson.Gson
import com.squareup.picasso.Picasso
import java.io.File

class PhotoActivity : AppCompatActivity() {

    // Variável declarada para simplificar as acessadas às views
    private lateinit var binding: ActivityPhotoBinding
    private lateinit var arquivo: File
    private lateinit var foto: Foto

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPhotoBinding.inflate(layoutInflater)
        setContentView(binding.root)

        foto = Gson().fromJson(intent.extras?.getString("foto"), Foto::class.java)
        arquivo = File(intent.extras?.getString("photoFileUri").toString())

        // fit with centerInside scales the image to the view's bounds while keeping the whole
        // frame visible.
        Picasso.get()
                .load(arquivo)
                .fit()
                .centerInside()
                .into(binding.imageView)

        binding.btnExcluirFoto.setOnClickListener {
            // Discarding removes the image file but leaves fotos.cache untouched.
            arquivo.delete()
            finish()
        }

        binding.btnSalvarFoto.setOnClickListener {
            val fotosFileCache = File("$filesDir/fotos.cache")

            val lista = arrayListOf<Foto>()
            // Verificar se o arquivo existe e importa para o listFoto
            if (fotosFileCache.exists()) {

                val arquivoConteudo = fotosFileCache.readText()
                val gsonFoto = Gson().fromJson(arquivoConteudo, arrayListOf<Foto>().javaClass)
                lista.addAll(gsonFoto)
                // Remover o antigo fotos.cache
                fotosFileCache.delete()

            }

            // The new entry goes last, after any entries loaded from the previous cache, so the
            // list keeps the order in which photos were saved.
            lista.add(foto)

            // Atualizar "fotos.cache" e salvar
            // Criar o arquivo se não existe no caminho
            fotosFileCache.createNewFile()
            val updatedJsonFotos = Gson().toJson(lista)
            fotosFileCache.writeText(updatedJsonFotos)

            Toast.makeText(baseContext, getString(R.string.picture_taken), Toast.LENGTH_SHORT).show()
            finish()

        }
    }
}
