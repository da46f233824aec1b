package io.welsalin.skolekunnskap

/** En melding i samtalen. */
data class ChatMessage(val role: String, val content: String)
