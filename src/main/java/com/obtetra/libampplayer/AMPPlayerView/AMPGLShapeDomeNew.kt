/*
 * Builds a triangle mesh for a dome (a hemisphere) that is textured from a circular image and
 * limited to a region of interest of that image. Construction calls setROI once. setROI lays a
 * (slices+1)×(slices+1) grid of DomeTexVertex points over the ROI in [-1,1] texture space and
 * keeps the points inside the unit circle. It then pulls outside points that touch the circle onto
 * its circumference and fills vertices, texCoords and indices. Each kept grid point becomes one
 * vertex scaled by radius, and each grid cell whose four corners are kept yields two triangles.
 */
package com.obtetra.libampplayer.AMPPlayerView

import com.obtetra.libampplayer.AMPEntity.AMPROI
import java.util.ArrayList
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import org.apache.commons.math3.geometry.euclidean.threed.Vector3D
import org.apache.commons.math3.geometry.euclidean.twod.Vector2D

/**
 * Reassigning radius or roi after construction leaves the mesh as it was built, because setROI is
 * private and runs only from init.
 */
class AMPGLShapeDomeNew(var radius: Double = 5.0, var roi: AMPROI = AMPROI.normal()) {
    /**
     * vertices and texCoords are appended in step, so entry k of each list belongs to the same
     * grid point.
     */
    var vertices: ArrayList<Vector3D> = ArrayList()
    var texCoords: ArrayList<Vector2D> = ArrayList()
    /**
     * Holds three entries per triangle and two triangles per fully kept grid cell; each entry is a
     * position in vertices.
     */
    var indices: ArrayList<Int> = ArrayList()


    /**
     * The three lists are declared above this block, so they already exist when setROI appends to
     * them; placing init before them would run setROI on uninitialised properties.
     */
    init {
        this.setROI(roi)
    }

    /**
     * Says where a grid point sits: a corner, a non-corner point of the first or last row or
     * column, or an interior point. isSpecialPoint uses it to pick which neighbours to compare.
     */
    enum class DomeVertexPositionInfo {
        TOP_EDGE, BOTTOM_EDGE, LEFT_EDGE, RIGHT_EDGE, CORNER, CENTER
    }

    /**
     * x and y are in [-1,1] texture space, with the image circle as the unit circle.
     * isPartOfCircle marks points that become mesh vertices. isInsideCircle keeps the original
     * test result even after x or y are moved onto the circumference. index is the vertex position
     * assigned when the point is kept.
     */
    private class DomeTexVertex(var x: Double, var y: Double, var isPartOfCircle: Boolean, var isInsideCircle: Boolean, var isNeighbourInCircle: Boolean) {
        var index = 0
        var isSpecial = false
        var position = DomeVertexPositionInfo.CENTER

        /**
         * Maps [-1,1] back to [0,1] UV; for example, x = -1 gives 0 and x = 0 gives 0.5.
         */
        fun toTexCoord():Vector2D {
            return Vector2D((x+1) / 2.0, (y+1) /2.0)
        }

        /**
         * Uses the distance from the centre as the polar angle, so radius 1 lands on the rim.
         * (0,0) gives theta 0 and returns (0,0,-1) up to signed zeros, while (1,0) gives theta π/2
         * and returns (1,0,0).
         */
        fun toVertex():Vector3D {
            // transform from Texture Coordinates to Spherical Coordinates
            val spherical_theta = sqrt(x*x + y*y) * PI / 2.0
            val spherical_phi = atan2(y, x)

            // transform from Spherical Coordinates to Cartesian Coordinates
            val vertex_x = sin(spherical_theta) * cos(spherical_phi)
            val vertex_y = sin(spherical_theta) * sin(spherical_phi)
            val vertex_z = cos(spherical_theta)

            // beware that the y axis for Spherical Coordinates is inverted against the texture UV.
            return Vector3D(vertex_x, -vertex_y, -vertex_z)
        }

        /**
         * Rescales UV so the ROI spans 0 to 1. With roi.left 0.25 and width 0.5, x = 0 gives u =
         * 0.5, and then (0.5 - 0.25) / 0.5 = 0.5.
         */
        fun texCoordNormalized(roi: AMPROI):Vector2D{
            val x = ((((x+1) / 2.0) - roi.left) / roi.width)
            val y = ((((y+1) / 2.0) - roi.top) / roi.height)
            return Vector2D(x,y)
        }
    }

    /**
     * Boundary points count as inside, since the test is 1 - x² - y² >= 0 in Float precision.
     */
    private fun isPointInsideCircle(x: Float, y: Float):Boolean{
        return 1f - x.pow(2) - y.pow(2) >= 0
    }

    /**
     * Moves an outside point onto the unit circle, first by radial projection. If a projected
     * coordinate falls outside the ROI's range in [-1,1], it clamps the original coordinate to
     * that range and recurses with it held. It then picks whichever of ±sqrt(1 - c²) lies nearer
     * the other coordinate. Callers pass only points that failed the inside test, so the radial
     * denominator is nonzero. Example: (1.2, 0.2) with an ROI x range ending at 0.9 projects to
     * about (0.986, 0.164); x is clamped to 0.9, and the result is (0.9, 0.436).
     */
    private fun getPointOnCircumferenceClosestToPoint(x: Double, y: Double, holdX:Boolean = false, holdY: Boolean = false, bounds: AMPROI):Vector2D{
        if (!holdX && !holdY){
            val denominator = sqrt(x.pow(2) + y.pow(2))
            val x_normalized = (x/denominator)
            val y_normalized = (y/denominator)
            // roi coordinates are expected to be in the 0 to 1 range
            if (x_normalized < (2 * bounds.left - 1) || x_normalized > 2 * bounds.right - 1){
                val x_clamped = max(x,(2 * bounds.left - 1).toDouble()).coerceAtMost((2 * bounds.right - 1).toDouble())
                return getPointOnCircumferenceClosestToPoint(x_clamped, y,true, false, bounds)
            }
            else if (y_normalized < (2 * bounds.top - 1) || y_normalized > (2 * bounds.bottom - 1)){
                val y_clamped = max(y, (2 * bounds.top - 1).toDouble()).coerceAtMost((2 * bounds.bottom - 1).toDouble())
                return getPointOnCircumferenceClosestToPoint(x, y_clamped,false, true, bounds)
            }
            return Vector2D(x_normalized, y_normalized)
        }
        else if (holdX && holdY){
            return Vector2D(x,y);
        }
        else if (holdX){
            // If the held x is at or beyond ±1, no circle point shares it, and the input is
            // returned unchanged.
            val possiblePositiveY = 1 - x.pow(2)
            val resultPoint: Vector2D
            if (possiblePositiveY > 0) {
                val squarePositive = sqrt(possiblePositiveY)
                val squareNegative = -1 * squarePositive
                // On a tie, such as y = 0, the positive root is taken because the comparison is
                // strict.
                if (abs(squarePositive - y) > abs(squareNegative - y)) {
                    resultPoint = Vector2D(x, squareNegative)
                } else {
                    resultPoint = Vector2D(x, squarePositive)
                }
            }
            else{
                resultPoint = Vector2D(x,y)
            }
            return resultPoint
        }
        else{
            // Mirrors the held-x branch: y stays fixed and x becomes the nearer root of 1 - y².
            val possiblePositiveX = 1 - y.pow(2)
            val resultPoint: Vector2D
            if (possiblePositiveX > 0) {
                val squarePositive = sqrt(possiblePositiveX)
                val squareNegative = -1 * squarePositive
                if (abs(squarePositive - x) > abs(squareNegative - x)) {
                    resultPoint = Vector2D(squareNegative, y)
                } else {
                    resultPoint = Vector2D(squarePositive, y)
                }
            }
            else{
                resultPoint = Vector2D(x,y)
            }
            return resultPoint
        }
    }


    /**
     * Scans the 3×3 block around (row, col), itself included, and skips cells off the grid. Column
     * bounds come from row 0, so all rows are taken to have equal length.
     */
    private fun isNeighbourInCircle(row: Int, col: Int, mat: Array<ArrayList<DomeTexVertex>>):Boolean {
        if (mat.isEmpty())
            return false
        for(i in row-1..row+1){
            for(j in col-1..col+1){
                if (i >= 0 && j >= 0 && i < mat.size && j < mat[0].size && mat[i][j].isInsideCircle)
                    return true
            }
        }
        return false
    }

    /**
     * A point on a grid edge is special when its two neighbours along that edge fall on different
     * sides of the circle, meaning the circle crosses the ROI border beside it. LEFT_EDGE and
     * RIGHT_EDGE are set only for rows between the first and last, and TOP_EDGE and BOTTOM_EDGE
     * only for inner columns, so the ±1 lookups stay in range.
     */
    private fun isSpecialPoint(row: Int, col: Int, mat: Array<ArrayList<DomeTexVertex>>):Boolean {
        if (mat.isEmpty())
            return false;

        if (row < 0 || col<0 || row >= mat.size || col >= mat[0].size){
            return false;
        }
        if (mat[row][col].position == DomeVertexPositionInfo.CENTER) {
            return false
        } else if (mat[row][col].position == DomeVertexPositionInfo.CORNER) {
            return false
        } else if ((mat[row][col].position == DomeVertexPositionInfo.LEFT_EDGE) ||
                (mat[row][col].position == DomeVertexPositionInfo.RIGHT_EDGE)) {
            val top = mat[row - 1][col]
            val bottom = mat[row + 1][col]
            if (top.isInsideCircle == bottom.isInsideCircle)
                return false
            else return true
        } else if ((mat[row][col].position == DomeVertexPositionInfo.TOP_EDGE) ||
                (mat[row][col].position == DomeVertexPositionInfo.BOTTOM_EDGE)) {
            val left = mat[row][col - 1]
            val right = mat[row][col + 1]
            if (left.isInsideCircle == right.isInsideCircle) {
                return false
            } else return true
        } else return false
    }

    /**
     * Runs its passes in a fixed order: classify every point, mark special edge points, snap
     * outside points next to the circle, number the kept points, then emit triangles. Snapping
     * changes only x, y and isPartOfCircle, so later neighbour and special tests still see the
     * original isInsideCircle flags.
     */
    private fun setROI(roi:AMPROI){
        // An ROI that reports itself as not normalised is replaced by getNormalized() before its
        // edges are mapped from 0..1 to -1..1; for example, left 0.25 becomes -0.5.
        val normalizedROI = if (!roi.isNormalized()) { roi.getNormalized() } else roi
        // ROI vertex settings
        val left  = (2 * normalizedROI.left) - 1
        val right = (2 * normalizedROI.right) - 1
        val top = (2 * normalizedROI.top) - 1
        val bottom = (2 * normalizedROI.bottom) - 1

        // compute number of slices in each row and column
        val width = right - left
        val height = bottom - top
        val slices = slices
        val _slices = slices + 1 // for the last threshold value
        val meridian_slices = slices
        val parallel_slices = slices
        // For an ROI spanning all of 0..1, width is 2, so with 16 slices each step is 0.125.
        val dw = width / meridian_slices
        val dh = height / parallel_slices
        // Holds slices + 1 rows of slices + 1 points each, so the ROI edges are grid lines.
        val coord_array: Array<ArrayList<DomeTexVertex>?> = arrayOfNulls(_slices)

        for(i in 0..meridian_slices){
            val row = i * dh + top
            val arr: ArrayList<DomeTexVertex> = ArrayList()
            for(j in 0..parallel_slices){
                val col = j * dw + left
                val isPartOfCircle = isPointInsideCircle(col, row)
                // isNeighbourInCircle starts true for every point; the neighbour pass below sets
                // it again only for outside points next to the circle.
                val vertex = DomeTexVertex(col.toDouble(), row.toDouble(), isPartOfCircle, isPartOfCircle, true);
                if (i == 0) {
                    if (j==0 || j== parallel_slices){
                        vertex.position = DomeVertexPositionInfo.CORNER
                    }
                    else{
                        vertex.position = DomeVertexPositionInfo.TOP_EDGE
                    }
                }
                else if (i== meridian_slices){
                    if (j==0 || j== parallel_slices){
                        vertex.position = DomeVertexPositionInfo.CORNER
                    }
                    else{
                        vertex.position = DomeVertexPositionInfo.BOTTOM_EDGE
                    }
                }
                else {
                    if (j==0){
                        vertex.position = DomeVertexPositionInfo.LEFT_EDGE
                    }
                    else if (j== parallel_slices){
                        vertex.position = DomeVertexPositionInfo.RIGHT_EDGE
                    }
                    else {
                        vertex.position = DomeVertexPositionInfo.CENTER
                    }
                }
                arr.add(vertex)
            }
            coord_array[i] = arr
        }

        // check for special points (points on rectangle edges whose neighbours along the edge lie on different sides of the circle)
        for(i in 0..meridian_slices){
            for(j in 0..parallel_slices){
                // Only outside points are tested, since inside points are kept as they are.
                if(!coord_array[i]!![j].isInsideCircle){
                    coord_array[i]!![j].isSpecial = isSpecialPoint(i, j, coord_array.requireNoNulls())
                }
            }
        }

        // set the flag for neighbors that are inside the dome
        for(i in 0..meridian_slices){
            for(j in 0..parallel_slices){
                // An outside point with no in-circle neighbour is dropped. One that touches the
                // circle is moved onto it and kept, which gives the mesh a rim lying on the
                // circumference.
                if(!coord_array[i]!![j].isInsideCircle && isNeighbourInCircle(i, j, coord_array.requireNoNulls())){
                    coord_array[i]!![j].isNeighbourInCircle = true
                    val v = coord_array[i]!![j]
                    if (!v.isInsideCircle && v.isNeighbourInCircle){
                        // Special edge points slide along their ROI edge, so the rim meets the ROI
                        // border where the circle crosses it. Top and bottom edge points keep y
                        // and take a new x; left and right edge points keep x and take a new y.
                        if(v.isSpecial){
                            if (v.position == DomeVertexPositionInfo.TOP_EDGE || v.position == DomeVertexPositionInfo.BOTTOM_EDGE) {
                                val res = getPointOnCircumferenceClosestToPoint(v.x, v.y, holdY = true, bounds = normalizedROI)
                                coord_array[i]!![j].x = res.x
                                coord_array[i]!![j].isPartOfCircle = true
                            }
                            else {
                                val res = getPointOnCircumferenceClosestToPoint(v.x, v.y, holdX=true, bounds = normalizedROI)
                                coord_array[i]!![j].y = res.y
                                coord_array[i]!![j].isPartOfCircle = true
                            }
                        }
                        else {
                            // Other points are projected radially, with
                            // getPointOnCircumferenceClosestToPoint clamping them to the ROI
                            // range.
                            val res = getPointOnCircumferenceClosestToPoint(v.x, v.y, bounds = normalizedROI)
                            coord_array[i]!![j].x = res.x
                            coord_array[i]!![j].y = res.y
                            coord_array[i]!![j].isPartOfCircle = true
                        }
                    }
                }
            }
        }


        // Numbers kept points in row-major order, which matches their order in vertices and
        // texCoords.
        var index = 0
        // setup vertices texCoords and indices for required triangles
        for(i in 0..meridian_slices){
            for(j in 0..parallel_slices){
                if (coord_array[i]!![j].isPartOfCircle){
                    vertices.add(coord_array[i]!![j].toVertex().scalarMultiply(radius))
                    texCoords.add(coord_array[i]!![j].texCoordNormalized(normalizedROI))
                    coord_array[i]!![j].index = index
                    index += 1
                }
            }
        }

        // For each cell, v1 is at (i, j), v2 is to its right, v3 is below it and v4 is diagonal; a
        // cell with any dropped corner gives no triangles.
        for(i in 0 until meridian_slices){
            for (j in 0 until parallel_slices){
                val v1 = coord_array[i]!![j]
                val v2 = coord_array[i]!![j+1]
                val v3 = coord_array[i+1]!![j]
                val v4 = coord_array[i+1]!![j+1]
                if (v1.isPartOfCircle && v2.isPartOfCircle && v3.isPartOfCircle && v4.isPartOfCircle){
                    // The two triangles (v4, v2, v1) and (v3, v4, v1) share the diagonal v1–v4 and
                    // keep the same winding order.
                    indices.add(v4.index); indices.add(v2.index); indices.add(v1.index)
                    indices.add(v3.index); indices.add(v4.index); indices.add(v1.index)
                }
            }
        }
    }

    companion object {
        /**
         * Shared by all instances and read once in setROI, so a change affects only domes built
         * afterwards. The mesh holds at most (slices+1)² vertices and 6·slices² indices.
         */
        var slices = 16
    }
}
