/*
 * Declares an empty class with no properties, constructor parameters or methods.
 */
package com.example.citychapter.OldStuff

class Meetup_CardModel
