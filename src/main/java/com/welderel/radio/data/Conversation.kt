/*
 * Summary row of a chat with one user, including unread count.
 */
package com.welderel.radio.data

data class Conversation(
    val userId: Int,
    val username: String,
    val email: String,
    val lastMessage: String,
    val lastAt: String,
    val unread: Int,
)
