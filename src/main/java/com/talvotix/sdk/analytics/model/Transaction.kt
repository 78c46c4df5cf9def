/*
 * Immutable transaction record whose companion factories build income, expense or correction
 * entries; only income sets a source.
 */
package com.talvotix.sdk.analytics.model

import java.util.UUID

data class Transaction(
    val id: String = UUID.randomUUID().toString(),
    val type: TransactionType,
    val source: String? = null
) {
    companion object {
        fun income(source: String): Transaction {
            return Transaction(type = TransactionType.INCOME, source = source)
        }

        fun expense(): Transaction {
            return Transaction(type = TransactionType.EXPENSE)
        }

        fun correction(): Transaction {
            return Transaction(type = TransactionType.CORRECTION)
        }
    }
}
