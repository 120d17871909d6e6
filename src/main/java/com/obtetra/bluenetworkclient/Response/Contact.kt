/*
 * Holds a contact's Id, Name and PhoneNumber as read-only strings, and equality compares all
 * three.
 */
package com.obtetra.bluenetworkclient.Response

data class Contact(
val Id: String,
val Name : String,
val PhoneNumber: String
)
