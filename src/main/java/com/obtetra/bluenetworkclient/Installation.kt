/*
 * Keeps one identifier per install: the first call creates the file, and every call reads it back.
 */
package com.obtetra.bluenetworkclient

import android.content.Context
import java.io.File
import java.util.UUID

/**
 * A random id made on first use and kept in the app's files, so it stays the same until the app
 * is reinstalled or its data is cleared.
 */
object Installation {
    private const val INSTALLATION = "INSTALLATION"

    /**
     * Synchronized so concurrent first calls cannot each write a different UUID.
     */
    @Synchronized
    fun id(context: Context): String {
        val installation = File(context.filesDir, INSTALLATION)
        if (!installation.exists()) {
            installation.writeText(UUID.randomUUID().toString())
        }
        return installation.readText()
    }
}
