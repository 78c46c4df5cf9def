/*
 * Ensures a client id exists: construction stores a random UUID if storage holds none, and each
 * read then goes back to storage.
 */
package com.talvotix.sdk.utils

import com.talvotix.sdk.core.GeneralStorage
import java.util.UUID

class ClientIdProvider(private val storage: GeneralStorage) {
    val clientId: String
        get() = storage.clientId

    init {
        storage.clientId.let {
            if (it.isEmpty()) {
                storage.clientId = UUID.randomUUID().toString()
            }
        }
    }
}
