/*
 * Immutable photo record whose generated equals, hashCode and copy cover all nine fields, with
 * timestamps kept as strings.
 */
package br.com.calravio.app.transcapfotos.model

data class Foto(
    val id: Int,
    val item_id: Int,
    val arquivo: String,
    val tirado_por: String,
    val celular: String,
    val versao: String,
    val ip: String,
    val created_at: String,
    val updated_at: String
)
