/*
 * Declares Retrofit calls for version check, item lookup and listing, and file upload; each
 * returns a Call the caller must execute.
 */
package br.com.calravio.app.transcapfotos.model.retrofit

import br.com.calravio.app.transcapfotos.model.Item
import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface FotosAPIv2 {
    @GET("versao")
    fun versao(): Call<FotosAPIv2Response>

    @GET("item")
    fun item(@Query("codigo") codigo: String, @Query("tipo") tipo: String): Call<Item>

    /**
     * Callers that omit quantidade request 30 items.
     */
    @GET("itens")
    fun itens(@Query("quantidade") quantidade: Int = 30): Call<List<Item>>

    /**
     * The file goes as the multipart body; item, user, device and version go as query parameters.
     */
    @Multipart
    @POST("safe-upload")
    fun safeUpload(@Query("item") item: Int,
                   @Query("usuario") usuario: String,
                   @Query("dispositivo") dispositivo: String,
                   @Query("versao") versao: String,
                   @Part arquivo: MultipartBody.Part
    ): Call<APIResponse>
}
