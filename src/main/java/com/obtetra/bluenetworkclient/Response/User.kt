/*
 * Immutable value holding a user's id, first name and last name.
 */
package com.obtetra.bluenetworkclient.Response

data class User(val Id: String,
                val FirstName: String,
                val LastName: String) {
}
