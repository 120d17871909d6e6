/*
 * Lifecycle states of a network worker, from opening to deallocation.
 */
package com.obtetra.libampplayer.AMPEntity

enum class AMPPlayerNetworkWorkerStatus {
    UNKNOWN, OPENING, OPENED, BUFFERING, STREAMING, FINISHING, FINISHED, STOPPED, ERROR, DEALLOCATED
}
