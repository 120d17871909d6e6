/*
 * Builds the grid that a saved view's panels are laid out on. The grid is a row and column count
 * plus a map from cell id to SVLayoutCell, where each cell's width and height are fractions of the
 * whole layout. Panel counts 1 to 6 map to fixed grids per orientation: portrait adds rows,
 * landscape adds columns. For 5 panels the grid is 3x2 or 2x3 with one cell spanning two slots,
 * and any other count falls back to 1x1. The map is a LinkedHashMap, so cells keep the order they
 * were generated in, which is the order SVLayoutIcon draws them.
 */
package com.obtetra.acc_mobile.data.objects.SavedView;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.LinkedHashMap;

public class SVLayout {
    @Expose
    @SerializedName("number_of_row")
    private int mNumberOfRow;
    @Expose
    @SerializedName("number_of_column")
    private int mNumberOfColumn;
    @Expose
    @SerializedName("layout_cells")
    private LinkedHashMap<Integer, SVLayoutCell> mLayoutCells;

    /**
     * Builds an exact rows-by-columns grid; with a zero count the division in generateCell yields
     * Infinity and the loops create no cells.
     */
    public SVLayout(int numberOfRow, int numberOfColumn) {
        mNumberOfRow = numberOfRow;
        mNumberOfColumn = numberOfColumn;
        mLayoutCells = new LinkedHashMap<>();
        generateCell(numberOfRow, numberOfColumn);
    }

    /**
     * Row and column counts stay zero until the chosen generator sets them through generateCell or
     * generateCellForFivePanel.
     */
    public SVLayout(int numberOfPanels, Orientation type){
        mLayoutCells = new LinkedHashMap<>();
        if (Orientation.PORTRAIT == type){
            generateCellPortrait(numberOfPanels);
        } else { // landscape
            generateCellLandscape(numberOfPanels);
        }
    }

    private void generateCellPortrait(int numberOfPanels){
        switch (numberOfPanels){
            case 1:
                //1x1
                generateCell(1, 1);
                break;
            case 2:
                //2x1
                generateCell(2, 1);
                break;
            case 3:
                //3x1
                generateCell(3, 1);
                break;
            case 4:
                //2x2
                generateCell(2, 2);
                break;
            case 5:
                //Sv5
                generateCellForFivePanel(Orientation.PORTRAIT);
                break;
            case 6:
                //3x2
                generateCell(3, 2);
                break;
            default:
                generateCell(1, 1);
        }
    }

    private void generateCellLandscape(int numberOfPanels){
        switch (numberOfPanels){
            case 1:
                //1x1
                generateCell(1, 1);
                break;
            case 2:
                //1x2
                generateCell(1, 2);
                break;
            case 3:
                //1x3
                generateCell(1, 3);
                break;
            case 4:
                //2x2
                generateCell(2, 2);
                break;
            case 5:
                //Sv5
                generateCellForFivePanel(Orientation.LANDSCAPE);
                break;
            case 6:
                //2x3
                generateCell(2, 3);
                break;
            default:
                generateCell(1, 1);
        }
    }

    public enum Orientation {PORTRAIT, LANDSCAPE}

    public int getNumberOfRow(){ return mNumberOfRow; }

    public int getNumberOfColumn(){ return mNumberOfColumn; }

    public LinkedHashMap<Integer, SVLayoutCell> getLayoutCell(){ return mLayoutCells; }

    /**
     * Fills cells in row-major order, so id = row * columns + column, each with an equal fraction
     * of width and height; e.g. a 2x3 grid gives cell (1, 2) id 5, width 1/3, height 1/2. Cells
     * are put into the existing map, replacing any entry with the same id.
     */
    public void generateCell(int numberOfRow, int numberOfColumn){
        mNumberOfRow = numberOfRow;
        mNumberOfColumn = numberOfColumn;

        float cellWidth = 1.0f / numberOfColumn;
        float cellHeight = 1.0f / numberOfRow;

        for (int row = 0; row < mNumberOfRow; row++){
            for (int column = 0; column < mNumberOfColumn; column++){
                int id = row * mNumberOfColumn + column;
                SVLayoutCell cell = new SVLayoutCell(id, row, column, cellWidth, cellHeight);
                mLayoutCells.put(id,cell);
            }
        }
    }

    private void generateCellForFivePanel(Orientation type){
        if (type == Orientation.PORTRAIT) {
            mNumberOfRow = 3;
            mNumberOfColumn = 2;
            float cellWidth = 1.0f / 2;
            float cellHeight = 1.0f / 3;

            for (int row = 0; row < mNumberOfRow; row++) {
                for (int column = 0; column < mNumberOfColumn; column++) {
                    int id = row * mNumberOfColumn + column;
                    // In the 3x2 portrait grid ids 0 to 3 fill the top two rows; id 4 sits at row
                    // 2, column 0 with double width so it covers the whole bottom row, and slot id
                    // 5 is never created.
                    if (id < 4) {
                        SVLayoutCell cell = new SVLayoutCell(id, row, column, cellWidth, cellHeight);
                        mLayoutCells.put(id, cell);
                    } else if (id == 4) {
                        SVLayoutCell cell = new SVLayoutCell(id, row, column, cellWidth * 2, cellHeight);
                        mLayoutCells.put(id, cell);
                    }
                }
            }
        } else { // landscape for 5 cells
            mNumberOfRow = 2;
            mNumberOfColumn = 3;
            float cellWidth = 1.0f / 3;
            float cellHeight = 1.0f / 2;

            for (int row = 0; row < mNumberOfRow; row++) {
                for (int column = 0; column < mNumberOfColumn; column++) {
                    // Ids use a stride of 2 because only the first two columns are filled in this
                    // loop, giving ids 0 and 1 in row 0 and ids 2 and 3 in row 1.
                    int id = row * 2 + column;
                    if (column < 2) {
                        SVLayoutCell cell = new SVLayoutCell(id, row, column, cellWidth, cellHeight);
                        mLayoutCells.put(id, cell);
                    }
                }
            }
            // Id 4 takes the third column of row 0 with double height, spanning both rows of that
            // column.
            SVLayoutCell cell = new SVLayoutCell(4, 0, 2, cellWidth, cellHeight*2);
            mLayoutCells.put(4, cell);

        }
    }
}
