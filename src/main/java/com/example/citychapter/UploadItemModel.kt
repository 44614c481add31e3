/*
 * Holds one attachment's image reference, which the adapter loads with Glide.
 */
package com.example.citychapter

class UploadItemModel (val contentImage: String)
