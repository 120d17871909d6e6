/*
 * Describes a rectangular region inside a frame of size fullWidth by fullHeight, keeping edges
 * (left, top, right, bottom) and extents (width, height) side by side so either form reads
 * directly. Coordinates may be pixels, or normalized fractions when both full sizes are 1. The
 * mutators set and normalize rewrite this instance and recompute the paired values, whereas rotate
 * and getNormalized build new instances and leave the receiver untouched. The same region can also
 * be read as a tile in a grid of cells of its own size.
 */
package com.obtetra.libampplayer.AMPEntity

import android.util.SizeF
import kotlin.math.abs

class AMPROI private constructor(
    id: Float,
    left: Float,
    top: Float,
    right: Float,
    bottom: Float,
    width: Float,
    height: Float,
    fullWidth: Float,
    fullHeight: Float
) {

    var id : Float
    var left : Float
    var top : Float
    var right : Float
    var bottom : Float
    var width : Float
    var height : Float
    var fullWidth : Float
    var fullHeight : Float

    /**
     * Arguments run top, right, bottom, left, unlike the primary, and the result is normalized
     * with extents as absolute differences: (0.2, 0.8, 0.6, 0.3) gives width 0.5 and height 0.4.
     */
    constructor(top: Float, right: Float, bottom: Float, left: Float) : this(0f, left, top, right, bottom,
        abs(right-left), abs(bottom-top), 1f, 1f )

    /**
     * Covers the whole frame at its own scale, with id 0.
     */
    constructor(size: SizeF) : this(0f, 0f, 0f, size.width, size.height,
        size.width, size.height, size.width, size.height)

    /**
     * Right and bottom are derived as left + width and top + height.
     */
    constructor(id: Float, left: Float, top: Float, width: Float, height: Float, fullWidth: Float, fullHeight: Float) : this(
        id, left, top, left+width, top+height, width, height, fullWidth, fullHeight)

    init {
        this.id = id
        this.left = left
        this.top = top
        this.right = right
        this.bottom = bottom
        this.width = width
        this.height = height
        this.fullWidth = fullWidth
        this.fullHeight = fullHeight
    }



    /**
     * One-based column: left 200 with width 100 gives 200/100 + 1 = 3.
     */
    fun getCol() : Int {
        return (left/width).toInt() + 1
    }

    fun getRow() : Int {
        return (top/height).toInt() + 1
    }

    /**
     * Uses exact float comparison, so full sizes only near 1 count as not normalized.
     */
    fun isNormalized() : Boolean {
        return fullWidth==1f && fullHeight==1f
    }

    /**
     * A null argument leaves its field as is; steps run in the written order, so width and height
     * win over edges: with left 2, set(right = 10, width = 4) ends with right 6.
     */
    fun set(id: Float?, top: Float?, right: Float?, bottom: Float?,
            left: Float?, width: Float?, height: Float?, fullWidth: Float?, fullHeight: Float?) {
        if (id != null)
            this.id = id
        if (top != null) {
            this.top = top
            this.height = abs(this.top - this.bottom)
        }
        if (right != null) {
            this.right = right
            this.width = abs(this.right - this.left)
        }
        if (bottom != null) {
            this.bottom = bottom
            this.height = abs(this.top - this.bottom)
        }
        if (left != null) {
            this.left = left
            this.width = abs(this.right - this.left)
        }
        if (width != null) {
            this.width = width
            this.right = this.left + this.width
        }
        if (height != null) {
            this.height = height
            this.bottom = this.top + this.height
        }
        if (fullWidth != null)
            this.fullWidth = fullWidth
        if (fullHeight != null)
            this.fullHeight = fullHeight
    }

    /**
     * Maps a point (x, y) to (fullHeight - y, x) for R90, a clockwise quarter turn with y pointing
     * down, and swaps full sizes for R90 and R270; in a 1920x1080 frame, left 100, top 200, size
     * 300x400 becomes left 480, top 100, size 400x300 in 1080x1920.
     */
    fun rotate(rotation: AMPRotation) : AMPROI {
        when (rotation) {
            AMPRotation.R90 -> {
                return AMPROI(this.id, this.fullHeight - this.top - this.height, this.left,
                    this.height, this.width, this.fullHeight, this.fullWidth)
            }
            AMPRotation.R180 -> {
                return AMPROI(this.id, this.fullWidth - this.left - this.width, this.fullHeight - this.top - this.height,
                    this.width, this.height, this.fullWidth, this.fullHeight )
            }
            AMPRotation.R270 -> {
                return AMPROI(this.id, this.top, this.fullWidth - this.left - this.width,
                    this.height, this.width, this.fullHeight, this.fullWidth)
            }
            else -> {
                // UNKNOWN and R0 both return an equal copy.
                return AMPROI(this.id, this.left, this.top, this.width, this.height, this.fullWidth, this.fullHeight)
            }
        }

    }

    /**
     * Works in place; repeat calls change nothing because the full sizes become 1.
     */
    fun normalize() {
        left /= fullWidth; right /= fullWidth; top /= fullHeight; bottom /= fullHeight
        width = abs(right - left); height = abs(bottom - top)
        fullWidth = 1f; fullHeight = 1f
    }

    /**
     * Returns a new region through the top-right-bottom-left constructor, so its id is reset to 0.
     */
    fun getNormalized(): AMPROI {
        return AMPROI(this.top/this.fullHeight, this.right/this.fullWidth, this.bottom/this.fullHeight, this.left/this.fullWidth)
    }

    companion object {
        fun empty(): AMPROI {
            return AMPROI(0f, 0f, 0f, 0f, 0f, 0f, 0f)
        }

        /**
         * The whole frame in normalized units.
         */
        fun normal(): AMPROI {
            return AMPROI(0.0f, 1.0f, 1.0f, 0.0f)
        }
    }


    /**
     * Compares all nine fields with exact float equality, including id.
     */
    override fun equals(other: Any?): Boolean {
        if (other is AMPROI)
            return this.id == other.id &&
                    this.left == other.left &&
                    this.top == other.top &&
                    this.right == other.right &&
                    this.bottom == other.bottom &&
                    this.width == other.width &&
                    this.height == other.height &&
                    this.fullWidth == other.fullWidth &&
                    this.fullHeight == other.fullHeight
        return false
    }

    override fun toString(): String {
        return id.toString() + " left:" + left + " top:" + top + " right:" + right + " bottom:" + bottom +
                " width:" + width + " height:" + height + " fullWidth:" + fullWidth + " fullHeight:" + fullHeight
    }

}
