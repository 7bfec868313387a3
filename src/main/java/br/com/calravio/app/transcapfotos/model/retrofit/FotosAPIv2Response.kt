/*
 * Reply body of the versao endpoint, holding status and message text.
 */
package br.com.calravio.app.transcapfotos.model.retrofit

data class FotosAPIv2Response(
    val status: String,
    val message: String
)
