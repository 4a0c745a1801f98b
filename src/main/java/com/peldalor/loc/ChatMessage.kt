/*
 * Holds one chat turn as a role string and its text.
 */
package com.peldalor.loc

data class ChatMessage(val role: String, val text: String)
