/*
 * Thin wrapper over a LinkedBlockingQueue whose poll and peek return null rather than throw when
 * the queue is empty.
 */
package com.obtetra.libampplayer

import java.util.concurrent.LinkedBlockingQueue

class AMPQueue<T> {
    private val queue_ = LinkedBlockingQueue<T>()

    fun size(): Int {
        return queue_.size
    }

    fun add(item: T) {
        queue_.add(item)
    }

    /**
     * The empty check and the remove are separate steps, so another thread can drain the queue
     * between them; remove then throws, and the catch returns null.
     */
    fun poll(): T? {
        try {
            if (queue_.isEmpty())
                return null
            else
                return queue_.remove()
        } catch (e: Exception){
            return null
        }
    }

    fun peek(): T? {
        try {
            if (queue_.isEmpty())
                return null
            else
                return queue_.first()
        } catch (e: Exception){
            return null
        }
    }

    fun clear() {
        queue_.clear()
    }

    fun isEmpty(): Boolean {
        return queue_.isEmpty()
    }
}
