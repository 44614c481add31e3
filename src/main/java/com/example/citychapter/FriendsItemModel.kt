/*
 * Holds one friend entry's picture string, name, username and user id as read-only values.
 */
package com.example.citychapter

class FriendsItemModel(val profilePicture: String, val name: String, val username: String, val userID: String)
