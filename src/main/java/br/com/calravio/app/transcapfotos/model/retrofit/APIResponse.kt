/*
 * Reply body returned by safe-upload, carrying a numeric code, status and message.
 */
package br.com.calravio.app.transcapfotos.model.retrofit

data class APIResponse(
    val code: Int,
    val status: String,
    val message: String
)
