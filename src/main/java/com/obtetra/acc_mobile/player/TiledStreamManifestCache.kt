package com.obtetra.acc_mobile.player

import android.util.LongSparseArray
import com.obtetra.acc_mobile.utils.Util
import java.util.ArrayList
import java.util.Collections
import java.util.Date

class TiledStreamManifestCache {
    /// manifest cache
    private val cache = Collections.synchronizedList(ArrayList<TiledStreamManifest>())
    /// internal cache index.
    private val cacheIndex = LongSparseArray<Int>()

    // region Public methods
    // Add a manifest to cache.
    fun addManifest(manifest: TiledStreamManifest) : Boolean {
        // A negative start time is rejected. A manifest with the same start time replaces the
        // cached one, found through the index.
        if (manifest.availabilityStartTime >= 0.0) {
            val index = cacheIndex[manifest.availabilityStartTime]
            index?.let {
                cache.removeAt(it)
            }
            cache.add(manifest)
            updateInternalCacheState()
            return true
        }
        return false
    }

    // Get a manifest stored based on a timestamp.
    fun getManifest(date: Long): TiledStreamManifest? {
        if (cache.size == 0) return null

        synchronized(cache) {
            for (manifest in cache) {
                // If a manifest has available start time greater than the user seek to time,
                // break the for loop and return null.
                if (manifest.availabilityStartTime > date) break
                // Returns the earliest manifest that starts at or before date and is valid for it.
                val isValid = Util.isManifestValid(manifest, date)
                if (isValid) {
                    return manifest
                }
            }
        }
        return null
    }

    /**
     * Uses the Date's epoch milliseconds as the lookup time.
     */
    fun getManifest(date: Date): TiledStreamManifest? =
        getManifest(date.time)

    fun removeManifest(date: Long) {
        // Removes the manifest covering date. The index is rebuilt because later positions shift.
        val manifest = getManifest(date)
        manifest?.let {
            val index = cacheIndex[it.availabilityStartTime]
            index?.let { index ->
                cache.removeAt(index)
                updateInternalCacheState()
            }
        }
    }

    fun removeManifest(date: Date) = removeManifest(date.time)

    fun clear() {
        cacheIndex.clear()
        cache.clear()
    }
    // endregion

    //region Private methods
    private fun updateInternalCacheState() {
        // Sort by timestamp.
        if (cache.size > 1) {
            // The index stores list positions, so it must be rebuilt after every sort or removal.
            cache.sortBy { it.availabilityStartTime }
        }

        // Update index
        cacheIndex.clear()
        synchronized(cache) {
            // An empty cache gives an empty range. Unlike the stream provider cache, there is no
            // size limit.
            for (i in 0 .. cache.size - 1) {
                val manifest = cache[i]
                cacheIndex.append(manifest.availabilityStartTime, i)
            }
        }
    }
    //endregion
}
