package com.example.citychapter

/**
 * Holds one notification row; the four values are stored exactly as passed in.
 */
public class NotificationItemModel(profPic: String, title: String, peek: String, docID: String) {

    val profPic = profPic
    val title = title
    val peek = peek
    val docID = docID

}
