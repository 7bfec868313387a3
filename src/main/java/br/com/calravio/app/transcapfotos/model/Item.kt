package br.com.calravio.app.transcapfotos.model

/**
 * Nests a whole Cliente object rather than an id, so comparing two Items also compares their
 * clients' fields.
 */
data class Item(
    val id: Int,
    val cliente: Cliente,
    val tipo: String,
    val codigo: String,
    val identificador: String,
    val fotos: Int,
    val diretorio: String,
    val created_at: String,
    val updated_at: String
)
