package com.obtetra.acc_mobile.player

import android.graphics.RectF

/**
 * Corners are emitted as x, y, z with z fixed at 0, in the order top right, top left, bottom
 * right, bottom left.
 */
fun RectF.toVertex(): FloatArray {
    val vertex = floatArrayOf(
        right, top, 0.0f,  // top right
        left, top, 0.0f,  // top left
        right, bottom, 0.0f,  // bottom right
        left, bottom, 0.0f,  // bottom left
    )
    return vertex
}

fun RectF.doesIntersectWith(other: RectF): Boolean {
    // Treats top as the larger y value, as in glHeight, so the rectangles must use y-up
    // coordinates.
    if (this.left >= other.left && this.left <= other.right && (this.top <= other.top && this.top >= other.bottom || this.bottom <= other.top && this.bottom >= other.bottom)) {
        return true
    }
    if (this.right >= other.left && this.right <= other.right && (this.top <= other.top && this.top >= other.bottom || this.bottom <= other.top && this.bottom >= other.bottom)) {
        return true
    } else {
        return false
    }
}

fun RectF.glWidth(): Float {
    return this.right - this.left
}

fun RectF.glHeight(): Float {
    // Positive only when top is above bottom in y-up coordinates.
    return this.top - this.bottom
}
