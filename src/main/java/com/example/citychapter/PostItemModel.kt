package com.example.citychapter

/**
 * Holds one post; the five values are stored exactly as passed in.
 */
public class PostItemModel(documentID: String, userID: String, date: String, description: String, contentImage: String) {

    val documentID = documentID
    val userID = userID
    val date = date
    val description = description
    val contentImage = contentImage
}
