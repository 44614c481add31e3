package com.example.citychapter

/**
 * Every field is kept as a string, including the vote counts and the date.
 */
public class PhotosListModel(caption: String, photoUrl: String, date: String, upVote: String, downVote: String) {

    val caption : String = caption
    val photoUrl : String = photoUrl
    val date : String = date
    val upVote : String = upVote
    val downVote : String = downVote
}
