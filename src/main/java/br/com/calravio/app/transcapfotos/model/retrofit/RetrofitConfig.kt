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

    // Callbacks are posted to the main looper, as Retrofit does on a phone, so they can update views.
    fun fotosAPIv2(): FotosAPIv2 = Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(GsonConverterFactory.create())
        .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
        .build()
        .create(FotosAPIv2::class.java)
}
