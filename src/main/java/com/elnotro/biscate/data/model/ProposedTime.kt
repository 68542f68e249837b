package com.elnotro.biscate.data.model

/**
 * Una propuesta de horario de un acuerdo negociado.
 *
 * `status` es una cadena libre, no un enum sellado: nunca asumir un conjunto
 * fijo de valores.
 */
data class ProposedTime(
    val id: String,
    val proposerId: String,
    val startsAt: String,
    val status: String,
)
