/*
 * Chooses the span count and scroll direction of a GridLayoutManager from the number of saved-view
 * panels and the layout orientation, with every other setting fixed.
 */
package com.obtetra.acc_mobile.utils

import android.content.Context

import androidx.recyclerview.widget.GridLayoutManager

import com.obtetra.acc_mobile.data.objects.SavedView.SVLayout
import com.obtetra.acc_mobile.data.objects.SavedView.SVPanel

class SavedViewUtil {
    companion object {
        @JvmStatic
        fun generateGridLayoutManager(
            context: Context,
            panels: List<SVPanel>,
            orientation: SVLayout.Orientation): GridLayoutManager {

            var columnCount = 3
            var gridLayoutOrientation = GridLayoutManager.VERTICAL

            // Portrait stacks 1 to 3 panels in one column, and any other count, including 0, uses
            // two columns, so 4 panels form a 2x2 grid.
            if (orientation == SVLayout.Orientation.PORTRAIT) {
                when(panels.size) {
                    1, 2, 3 -> columnCount = 1
                    else -> columnCount = 2
                }
            } else {
                when(panels.size) {
                    2, 4 -> columnCount = 2
                    // Keeps the default of 3 columns, so 6 panels fill a 3x2 grid; 0, 1 or 7 or
                    // more panels fall to a single column.
                    3, 6 -> columnCount
                    5 -> {
                        columnCount = 2
                        // In a horizontal grid the span count means rows, so 5 panels sit in 2
                        // rows and scroll sideways.
                        gridLayoutOrientation = GridLayoutManager.HORIZONTAL
                    }
                    else -> columnCount = 1
                }
            }

            val gridLayoutManager =
                GridLayoutManager(context, columnCount, gridLayoutOrientation, false)
            return gridLayoutManager
        }
    }
}
