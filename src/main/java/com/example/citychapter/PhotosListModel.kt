/*
 * Carries one photo's caption, URL, date and vote counts as strings.
 */
package com.example.citychapter

class PhotosListModel(val caption: String, val photoUrl: String, val date: String, val upVote: String, val downVote: String)
