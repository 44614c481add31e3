/*
 * Carries one post's document id, author id, date, text and image.
 */
package com.example.citychapter

class PostItemModel(val documentID: String, val userID: String, val date: String, val description: String, val contentImage: String)
