/*
 * Holds one conversation row: sender id, preview text and names.
 */
package com.example.citychapter

class MessageListModel (val senderID: String, val peekMessage: String, val username: String,
                        val displayName: String)
