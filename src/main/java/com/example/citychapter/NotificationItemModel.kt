/*
 * Holds one notification row's avatar, title, preview text and document id.
 */
package com.example.citychapter

class NotificationItemModel(val profPic: String, val title: String, val peek: String, val docID: String)
