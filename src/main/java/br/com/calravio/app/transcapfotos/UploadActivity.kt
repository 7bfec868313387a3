/*
 * Keeps a queue of photos as a JSON array of Foto in a cache file in app storage, lists them and
 * uploads them to a server one at a time. onCreate wires the list, the send button and
 * pull-to-refresh; updateFotoList reloads the cache into fotoList and copies it into the adapter.
 * safeUpload rereads the cache on each step and sends its first entry as a multipart request. On
 * success it rewrites the cache without that entry, deletes the image and calls itself again until
 * the cache is empty. isUploading and progressValue are shared between the button handler and that
 * chain, and row deletions rewrite the same cache file.
 */
package br.com.calravio.app.transcapfotos

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.calravio.app.transcapfotos.databinding.ActivityUploadBinding
import br.com.calravio.app.transcapfotos.databinding.ItemFotoBinding
import br.com.calravio.app.transcapfotos.model.Foto
import br.com.calravio.app.transcapfotos.model.retrofit.APIResponse
import br.com.calravio.app.transcapfotos.model.retrofit.RetrofitConfig
import com.google.gson.Gson
import java.io.File
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UploadActivity : AppCompatActivity() {

    private lateinit var binding: ActivityUploadBinding
    private lateinit var username: String
    private lateinit var devicename: String
    private lateinit var appVersion: String
    private lateinit var rcv: RecyclerView
    private lateinit var rcvAdapter: MyViewAdapter
    private lateinit var rcvManager: RecyclerView.LayoutManager

    /**
     * Set by the send button and cleared on each path that ends the chain: no cache file, empty
     * list, network failure or a refused response.
     */
    private var isUploading = false
    /**
     * Counts photos finished in the current run, uploaded or skipped for a missing file, and is
     * shown against progressBar.max.
     */
    private var progressValue = 0

    private val fotoList = ArrayList<Foto>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Bind Views
        binding = ActivityUploadBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // "Global variables"
        username = intent.extras?.getString("username").toString()
        devicename = intent.extras?.getString("devicename").toString()
        // Sent as a field with every upload request.
        appVersion = "2.3.1"

        // RecyclerView
        rcvManager = LinearLayoutManager(this)
        rcvAdapter = MyViewAdapter()

        // The found RecyclerView is also kept in rcv; its adapter and layout manager are set
        // before the first list load below.
        findViewById<RecyclerView>(R.id.rcv).apply {
            setHasFixedSize(true)
            layoutManager = rcvManager
            adapter = rcvAdapter
            rcv = this
        }
        updateFotoList()

        // Enviar Fotos
        binding.btEnviarFotos.setOnClickListener {
            if (!isUploading) {
                isUploading = true
                // The maximum is fixed when the run starts. With 3 photos the label first reads 1
                // of 3, then updateProgressBar shows the finished count, 1, 2 and 3, after each
                // photo.
                binding.progressBar.max = fotoList.size
                progressValue = 0
                binding.btEnviarFotos.isEnabled = false
                binding.tvUpload.text = getString(R.string.uploading, 1, fotoList.size)
                safeUpload()
            } else {
                Toast.makeText(this, "Já existe um envio de fotos em andamento…", Toast.LENGTH_SHORT).show()
            }
        }

        // Pull to Refresh
        binding.swipeContainer.setOnRefreshListener { updateFotoList() }
        binding.swipeContainer.setColorSchemeResources(
            android.R.color.holo_blue_bright,
            android.R.color.holo_green_light,
            android.R.color.holo_orange_light,
            android.R.color.holo_red_light
        )
    }

    // Funções
    private fun updateFotoList() {
        // The cache file holds the queue, and fotoList is only its in-memory copy, rebuilt from
        // scratch on each call.
        val cache = File(this.filesDir, "fotos.cache")
        fotoList.clear()

        if (cache.exists()) {
            val gson = Gson()
            // Gson reads the whole file as a JSON array of Foto; use closes the reader afterwards.
            val listaConvertida = cache.reader().use { gson.fromJson(it, Array<Foto>::class.java) }
            fotoList.addAll(listaConvertida)
        }

        binding.tvQtdFotos.text = getString(R.string.pictures_quantity, fotoList.size)
        updateRecyclerView()
    }

    /**
     * The adapter keeps its own list, so it is emptied and refilled from fotoList rather than
     * sharing it.
     */
    private fun updateRecyclerView() {
        rcvAdapter.clear()
        rcvAdapter.addAll(fotoList)
        binding.swipeContainer.isRefreshing = false
    }

    /**
     * Increments before display, so the label shows how many photos are done.
     */
    private fun updateProgressBar() {
        progressValue++
        binding.progressBar.progress = progressValue
        binding.tvUpload.text = getString(R.string.uploading, progressValue, binding.progressBar.max)
    }

    /**
     * Each call, including the recursive ones, passes no index, so index is always 0 and the first
     * entry of the freshly read cache is handled. The cache on disk is the only progress state
     * between steps.
     */
    private fun safeUpload(index: Int = 0) {
        val cache = File(this.filesDir, "fotos.cache")

        // Without a cache file the run ends at once and the button and label are reset.
        if (!cache.exists()) {
            Toast.makeText(this, "Não há fotos a serem enviadas.", Toast.LENGTH_SHORT).show()
            isUploading = false
            binding.btEnviarFotos.isEnabled = true
            binding.tvUpload.text = getString(R.string.no_upload)
            return
        }

        val gson = Gson()
        val listaConvertida: ArrayList<Foto> = ArrayList()

        // A parse failure leaves the list empty, so the run ends through the completion branch
        // below.
        try {
            listaConvertida.addAll(cache.reader().use { gson.fromJson(it, Array<Foto>::class.java) })
        } catch (e: Exception) {
            // An unreadable cache is treated as empty
        }

        // This is the normal end of a run: after the last upload the cache holds an empty array,
        // and the next call lands here.
        if (listaConvertida.size == 0) {
            progressValue = 0
            binding.progressBar.max = listaConvertida.size
            binding.progressBar.progress = progressValue
            binding.tvUpload.text = getString(R.string.no_upload)
            Toast.makeText(this, "Envio de fotos concluído!", Toast.LENGTH_SHORT).show()
            isUploading = false
            binding.btEnviarFotos.isEnabled = true
            binding.tvUpload.text = getString(R.string.no_upload)
            return
        }

        // arquivo is a file name resolved against filesDir.
        val filePath = File(filesDir, listaConvertida[index].arquivo)

        // An entry whose image is gone is dropped from the cache, counted as progress, and the
        // chain moves on to the next entry.
        if (!filePath.exists()) {
            Toast.makeText(this, "Arquivo de foto não encontrado. Continuando…", Toast.LENGTH_SHORT).show()
            listaConvertida.remove(listaConvertida[index])
            // The file is deleted, then rewritten with the shortened array, because the next call
            // reads the queue from disk.
            cache.delete()
            cache.writeText(gson.toJson(listaConvertida))
            updateFotoList()
            updateProgressBar()
            safeUpload()
            return
        }

        // The image is sent as image/jpeg under the form field "arquivo", with its own file name.
        val requestBody = RequestBody.create(MediaType.parse("image/jpeg"), filePath)
        val filePart = MultipartBody.Part.createFormData("arquivo", filePath.name, requestBody)

        val service = RetrofitConfig.fotosAPIv2()
        val call = service.safeUpload(
            listaConvertida[index].item_id, username, devicename, appVersion, filePart
        )

        Log.d("SafeUpload", "item_id=${listaConvertida[index].item_id}, username=$username, devicename=$devicename, appversion=$appVersion")
        // Retrofit on Android delivers these callbacks on the main thread, so views and fields are
        // changed here directly.
        call.enqueue(object : Callback<APIResponse> {
            // The cache is untouched, so the next button press resumes with the same photo; the
            // progress bar and label keep their last values.
            override fun onFailure(call: Call<APIResponse>, t: Throwable) {
                Toast.makeText(
                    baseContext,
                    "Não foi possível se conectar ao servidor! Tente novamente.",
                    Toast.LENGTH_SHORT
                ).show()
                isUploading = false
                binding.btEnviarFotos.isEnabled = true
            }

            override fun onResponse(call: Call<APIResponse>, response: Response<APIResponse>) {
                // Order matters: the cache is rewritten before the recursive call so that call
                // sees the next photo. The image is deleted only after the server accepts it.
                if (response.isSuccessful) {
                    Log.d("SafeUpload", "Arquivo: ${listaConvertida[index].arquivo} => ${response.body()?.message}")
                    listaConvertida.remove(listaConvertida[index])
                    cache.delete()
                    cache.writeText(gson.toJson(listaConvertida))
                    filePath.delete()
                    updateFotoList()
                    updateProgressBar()
                    safeUpload()
                } else {
                    Log.e("SafeUpload", "Arquivo: ${listaConvertida[index].arquivo} => ${response.message()}")
                    // The entry stays in the cache and the chain stops, so the next button press
                    // sends the same photo again.
                    Toast.makeText(baseContext, "O servidor recusou a foto. Tente novamente.", Toast.LENGTH_SHORT).show()
                    isUploading = false
                    binding.btEnviarFotos.isEnabled = true
                }
            }
        })
    }

    /**
     * Rows show each photo's file name with view and delete buttons, over a list the adapter owns.
     */
    inner class MyViewAdapter(
        private val list: ArrayList<Foto> = ArrayList()
    ) : RecyclerView.Adapter<MyViewAdapter.MyViewHolder>() {

        /**
         * Holds the most recently inflated row, used only to hand its root to a new holder.
         */
        private var _binding: ItemFotoBinding? = null
        private val binding get() = _binding!!

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): MyViewAdapter.MyViewHolder {
            _binding = ItemFotoBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
            return MyViewHolder(binding.root)
        }

        override fun onBindViewHolder(holder: MyViewAdapter.MyViewHolder, position: Int) {
            // Bind to the holder's own views, not the last inflated item
            val binding = ItemFotoBinding.bind(holder.itemView)
            binding.tvArquivo.text = list[position].arquivo

            binding.btVisualizarFoto.setOnClickListener {
                Toast.makeText(
                    this@UploadActivity,
                    "Ainda não é possível visualizar as fotos.",
                    Toast.LENGTH_SHORT
                ).show()
            }

            // After confirmation the entry is removed from the adapter's list, that list is
            // written out as the new cache, and updateFotoList rebuilds fotoList and the adapter
            // from the file.
            binding.btExcluirFoto.setOnClickListener {
                AlertDialog.Builder(this@UploadActivity).run {
                    setTitle("Confirmar exclusão")
                    setMessage("Deseja realmente excluir esta foto?")
                    setPositiveButton("Sim") { _, _ ->
                        list.remove(list[position])
                        val cache = File(filesDir, "fotos.cache")
                        val gson = Gson()
                        cache.delete()
                        cache.writeText(gson.toJson(list))
                        updateFotoList()
                    }
                    setNegativeButton("Não") { _, _ -> }
                    show()
                }
            }
        }

        override fun getItemCount(): Int {
            return list.size
        }

        /**
         * notifyDataSetChanged redraws every row; updateRecyclerView calls this together with
         * addAll to replace the whole list.
         */
        fun clear() {
            list.clear()
            notifyDataSetChanged()
        }

        fun addAll(list: List<Foto>) {
            this.list.addAll(list)
            notifyDataSetChanged()
        }

        inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    }
}
