/*
 * Pairs a user id with whether the user is new.
 */
package com.talvotix.sdk.model.config

class User(
    val id: String,
    val isNewUser: Boolean
)
