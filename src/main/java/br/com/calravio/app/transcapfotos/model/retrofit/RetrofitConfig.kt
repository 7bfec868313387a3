package br.com.calravio.app.transcapfotos.model.retrofit

import android.os.Handler
import android.os.Looper
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitConfig {

    /**
     * Address of the photo server. By default the stand-in of stubs/ on this machine; tests point
     * it at their own server.
     */
    var baseUrl = "http://localhost:8080/api/v2/"
        set(value) {
            field = value
            service = null
        }

    // Built once per address, so every request shares one HTTP client and its connections.
    private var service: FotosAPIv2? = null

    // Callbacks are posted to the main looper, as Retrofit does on a phone, so they can update views.
    fun fotosAPIv2(): FotosAPIv2 = service ?: Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(GsonConverterFactory.create())
        .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
        .build()
        .create(FotosAPIv2::class.java)
        .also { service = it }
}
