/*
 * A chat message between two user IDs, with a mine flag.
 */
package com.welderel.radio.data

data class ChatMessage(
    val id: Int,
    val senderId: Int,
    val receiverId: Int,
    val text: String,
    val createdAt: String,
    val attachment: String,
    val mine: Boolean,
)
