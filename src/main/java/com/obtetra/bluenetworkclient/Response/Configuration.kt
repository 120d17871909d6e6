/*
 * Wraps one string-to-string map named AzureADB2C, and that HashMap itself stays mutable.
 */
package com.obtetra.bluenetworkclient.Response

import java.util.HashMap

data class Configuration(
val AzureADB2C : HashMap<String, String>
)
