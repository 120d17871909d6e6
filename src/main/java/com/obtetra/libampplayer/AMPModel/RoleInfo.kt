/*
 * Holds a role descriptor as scheme URI and value strings.
 */
package com.obtetra.libampplayer.AMPModel

class RoleInfo(val schemeIdUri: String,
                        val value: String)
