/*
 * Classifies an ErrorResponse by error code: 3, 5 and 10 set the matching flag. A missing error or
 * code gives false everywhere. Java callers see these as ErrorResponseKt.
 */
@file:JvmName("ErrorResponseKt")

package com.talvotix.sdk.network.model

val ErrorResponse.expiredTokenError: Boolean
    get() {
        val errorCode = error?.code
        return errorCode == 3
    }

val ErrorResponse.revokedTokenError: Boolean
    get() {
        val errorCode = error?.code
        return errorCode == 5
    }

val ErrorResponse.appSupportError: Boolean
    get() {
        val errorCode = error?.code
        return errorCode == 10
    }
