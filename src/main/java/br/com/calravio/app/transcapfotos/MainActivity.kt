/*
 * Drives the start screen: it shows the device name, free internal storage and a connection
 * status, and lets the user type a name before opening the photo-collection or upload screen.
 * Connection status comes from an asynchronous call to the photos API's version endpoint. That
 * call is made once in onCreate, on each retry tap and every minute from a background thread. The
 * callback sets the status text and colour and, through internetAction, shows either the main
 * controls or only the retry button. The typed name is uppercased, cached in username.txt under
 * filesDir and passed, with the device name, as intent extras to the next screen.
 */
package br.com.calravio.app.transcapfotos

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import br.com.calravio.app.transcapfotos.databinding.ActivityMainBinding
import br.com.calravio.app.transcapfotos.model.retrofit.FotosAPIv2Response
import br.com.calravio.app.transcapfotos.model.retrofit.RetrofitConfig
import java.io.File
import java.util.Locale
import kotlin.concurrent.thread
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainActivity : AppCompatActivity() {

    /**
     * Compared with the message field of the version response; any difference, including a missing
     * body, shows the outdated-version toast.
     */
    private val appVersion = "2.3.1"

    // Variável declarada para simplificar as acessadas às views
    private lateinit var binding: ActivityMainBinding

    /**
     * Kept so onDestroy can interrupt the polling loop started at the end of onCreate.
     */
    private var connectionCheck: Thread? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The call is enqueued, so onCreate goes on setting up the views without waiting for the
        // result.
        checkInternetConnection()

        // Exibir o nome do dispositivo
        binding.tvDispositivo.text = getDeviceName()

        // Carrega o nome do usuário, se houver
        binding.edSeuNome.setText(readUsername())

        // Evento de clique do botão "Coletar Fotos"
        binding.btComecar.setOnClickListener {
            openItemActivity()
        }

        // Evento de clique do botão "Tentar Reconexão"
        binding.btTentarReconexao.setOnClickListener {
            checkInternetConnection()
        }

        // Evento de clique do botão "Enviar Fotos"
        binding.btEnviarFotos.setOnClickListener {
            openUploadActivity()
        }

        // Exibir o espaço livre no telefone
        val bytesAvailable = this.filesDir.freeSpace.toFloat()
        // Dividing by 1024 three times gives GiB as a float, e.g. 8589934592 free bytes become 8.0
        // for the free_space format string.
        val gibAvailable = bytesAvailable / 1024 / 1024 / 1024
        binding.tvFreeSpace.text = getString(R.string.free_space, gibAvailable)

        // Executa Thread para verificar a conexão com a internet
        connectionCheck = thread {
            while (true) {
                // A check runs every 60000 ms (one minute) until onDestroy interrupts the sleep.
                // The first check comes from onCreate.
                try {
                    Thread.sleep(60000) // every minute...
                } catch (e: InterruptedException) {
                    break
                }
                checkInternetConnection()
            }
        }

    }


    override fun onDestroy() {
        // If the thread is in the middle of a check rather than sleeping, the interrupt flag stays
        // set and the next sleep throws at once, so the loop still ends.
        connectionCheck?.interrupt()
        super.onDestroy()
    }

    /**
     * Replaces username.txt with the current name in upper case (US locale), so readUsername
     * returns it on the next launch.
     */
    private fun saveUsername() {
        val usernameFileCache = File("$filesDir/username.txt")
        if (usernameFileCache.exists()) {
            // Remover o antigo, caso exista
            usernameFileCache.delete()
        }
        // Salvar novo arquivo
        usernameFileCache.writeText(binding.edSeuNome.text.toString().uppercase(Locale.US))
    }

    /**
     * Returns the cached name exactly as saved, or an empty string when no name has been saved
     * yet.
     */
    private fun readUsername(): String {
        val usernameFileCache = File("$filesDir/username.txt")
        return if (usernameFileCache.exists()) {
            usernameFileCache.readText()
        } else {
            // Arquivo não existe dentro do diretório de arquivos internos
            ""
        }
    }

    /**
     * This method and openUploadActivity both save the name and send the same two extras, username
     * (uppercased) and devicename; only the target activity differs.
     */
    private fun openItemActivity() {

        saveUsername()

        // Chamar tela de Ativity passando dados extras
        val intent = Intent(this, ItemActivity::class.java)
        intent.putExtra("username", binding.edSeuNome.text.toString().uppercase(Locale.US))
        intent.putExtra("devicename", getDeviceName())
        startActivity(intent)
    }

    private fun openUploadActivity() {

        saveUsername()

        // Chamar tela de Ativity passando dados extras
        val intent = Intent(this, UploadActivity::class.java)
        intent.putExtra("username", binding.edSeuNome.text.toString().uppercase(Locale.US))
        intent.putExtra("devicename", getDeviceName())
        startActivity(intent)
    }

    /**
     * Any successful HTTP response counts as connected. An error status and a transport failure
     * (onFailure) both lead to the same no-connection state.
     */
    private fun checkInternetConnection(){
        val callFotosAPIv2Response = RetrofitConfig.fotosAPIv2().versao()
        callFotosAPIv2Response.enqueue(object : Callback<FotosAPIv2Response> {
            override fun onResponse(
                call: Call<FotosAPIv2Response>,
                response: Response<FotosAPIv2Response>
            ) {

                if (response.isSuccessful){
                    binding.tvInternetStatus.text = getString(R.string.active_internet_connection)
                    binding.tvInternetStatus.setTextColor(
                        ResourcesCompat.getColor(
                            resources,
                            R.color.greenDarken,
                            null
                        )
                    )

                    internetAction(true)

                    // Encontra uma nova versão para ser instalada
                    if (appVersion != response.body()?.message){
                        Toast.makeText(baseContext, getString(R.string.outdated_version), Toast.LENGTH_SHORT).show()
                    }

                } else {

                    binding.tvInternetStatus.text = getString(R.string.no_internet_connection)
                    binding.tvInternetStatus.setTextColor(
                        ResourcesCompat.getColor(
                            resources,
                            R.color.redDarken,
                            null
                        )
                    )

                    internetAction(false)

                }
            }
            override fun onFailure(call: Call<FotosAPIv2Response>, t: Throwable) {

                // Registrar no Logcat o erro, se houver
                t.message?.let { Log.e("TESTE_CONEXAO", it) }

                binding.tvInternetStatus.text = getString(R.string.no_internet_connection)
                binding.tvInternetStatus.setTextColor(
                    ResourcesCompat.getColor(
                        resources,
                        R.color.redDarken,
                        null
                    )
                )

                internetAction(false)

            }
        })
    }

    /**
     * INVISIBLE rather than GONE keeps each hidden view's space, so the layout does not shift when
     * the state flips.
     */
    private fun internetAction(internet: Boolean) {

        if (internet){
            binding.edSeuNome.visibility = View.VISIBLE
            binding.tvDispositivo.visibility = View.VISIBLE
            binding.btComecar.visibility = View.VISIBLE
            binding.btEnviarFotos.visibility = View.VISIBLE
            // Ocultar o btTentarReconexão
            binding.btTentarReconexao.visibility = View.INVISIBLE
        } else {
            binding.edSeuNome.visibility = View.INVISIBLE
            binding.tvDispositivo.visibility = View.INVISIBLE
            binding.btComecar.visibility = View.INVISIBLE
            binding.btEnviarFotos.visibility = View.INVISIBLE
            // Mostrar o btTentarReconexão
            binding.btTentarReconexao.visibility = View.VISIBLE
        }

    }

    //Obter o nome do dispositivo
    private fun getDeviceName(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        // The check is case-sensitive, and when it passes only the model is used, so the name is
        // not repeated: manufacturer "maker" with model "maker tab" gives "Maker Tab", while model
        // "t1" gives "Maker t1".
        return if (model.startsWith(manufacturer)) {
            capitalize(model)
        } else {
            capitalize(manufacturer) + " " + model
        }
    }

    /**
     * Uppercases the first letter of the string and the first letter after each whitespace
     * character. A non-letter in that position is kept and the next letter is uppercased instead,
     * so "1st phone" becomes "1St Phone". Empty input is returned unchanged.
     */
    private fun capitalize(str: String): String {
        if (TextUtils.isEmpty(str)) {
            return str
        }
        val arr = str.toCharArray()
        var capitalizeNext = true
        val phrase = StringBuilder()
        for (c in arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase.append(Character.toUpperCase(c))
                capitalizeNext = false
                // continue skips the append below, since the uppercased letter has already been
                // added.
                continue
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true
            }
            phrase.append(c)
        }
        return phrase.toString()
    }


}
