/*
 * Keeps StreamProviderMPD objects sorted by start time. A LongSparseArray maps each start time to
 * its list position, so adding a provider with an existing start time replaces the old entry.
 * Every add re-sorts the list and rebuilds the index. getStreamProvider scans the list in
 * ascending start order.
 */
package com.obtetra.acc_mobile.player

import android.util.LongSparseArray
import com.obtetra.acc_mobile.utils.Util
import com.obtetra.libampplayer.AMPStreamProvider.StreamProviderMPD
import java.util.ArrayList
import java.util.Collections

class StreamProviderCache {

    private val cache = Collections.synchronizedList(ArrayList<StreamProviderMPD>())

    private val cacheIndex = LongSparseArray<Int>()
    private val maxCacheSize = 20

    fun addProvider(provider: StreamProviderMPD): Boolean {
        // Providers with a negative start time are rejected with false, and the start time is
        // assumed to be non-null.
        if (provider.getStartTime()!! >= 0.0) {
            val index = cacheIndex[provider.getStartTime()!!]
            index?.let {
                cache.removeAt(it)
            }
            cache.add(provider)
            updateInternalCacheState()
            return true
        }
        return false
    }

    fun getStreamProvider(date: Long): StreamProviderMPD? {
        if (cache.size == 0) return null

        synchronized(cache) {
            for (streamProviderMPD in cache) {
                // Only providers starting strictly before date are checked, and the earliest valid
                // one wins; for starts 100, 200 and 300 with date 250, only 100 and 200 are
                // tested.
                if (streamProviderMPD.getStartTime()!! >= date) break
                val isValid = Util.isStreamProviderValid(streamProviderMPD, date)
                if (isValid) {
                    return streamProviderMPD
                }
            }
        }
        return null
    }

    fun clear() {
        cacheIndex.clear()
        cache.clear()
    }

    //region Private methods
    private fun updateInternalCacheState() {
        // Sort by timestamp.
        if (cache.size > 1) {
            cache.sortBy { streamProvider -> streamProvider.getStartTime()!! }
        }

        // Update index
        cacheIndex.clear()
        synchronized(cache) {
            // When a new start time makes 21 entries, the whole list is emptied and the index
            // stays empty rather than being trimmed.
            if (cache.size > maxCacheSize) {
                cache.clear()
            }

            for (cacheIndex in 0 until cache.size) {
                val streamProviderMPD = cache[cacheIndex]
                this.cacheIndex.append(streamProviderMPD.getStartTime()!!, cacheIndex)
            }
        }
    }
    //endregion
}
