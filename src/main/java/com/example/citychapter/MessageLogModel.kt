/*
 * Pairs one chat message text with a display picture string.
 */
package com.example.citychapter

class MessageLogModel(val displayPicture: String, val message: String)
