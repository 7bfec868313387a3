/*
 * Immutable client record whose generated equals and hashCode compare all five fields.
 */
package br.com.calravio.app.transcapfotos.model

data class Cliente(
    val id: Int,
    val nome: String,
    val nome_encurtado: String,
    val created_at: String,
    val updated_at: String
)
