/*
 * Holds one notification card's task text, names and date as read-only strings.
 */
package com.example.citychapter.OldStuff

class Notifications_CardModel(

    val task: String,
    val names: String,
    val date: String
) {

}
