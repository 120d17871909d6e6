/*
 * Holds one cell of an SVLayout: its id, grid row and column, and its width and height as
 * fractions of the whole layout. For example, in the 2x3 five-panel layout ordinary cells are 1/3
 * wide and 1/2 high, while cell 4 is 1/3 wide and 1 high.
 */
package com.obtetra.acc_mobile.data.objects.SavedView;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SVLayoutCell {
    @Expose
    @SerializedName("id")
    private int mId;
    @Expose
    @SerializedName("index_row")
    private int mIndexRow;
    @Expose
    @SerializedName("index_column")
    private int mIndexColumn;
    @Expose
    @SerializedName("width")
    private float mWidth;
    @Expose
    @SerializedName("height")
    private float mHeight;

    public SVLayoutCell(int id, int indexRow, int indexColumn, float width, float height) {
        mId = id;
        mIndexRow = indexRow;
        mIndexColumn = indexColumn;
        mWidth = width;
        mHeight = height;
    }

    public int getId() { return mId; }

    public int getIndexRow(){ return mIndexRow; }

    public int getIndexColumn(){ return mIndexColumn; }

    public float getWidth(){ return mWidth; }

    public float getHeight(){ return mHeight; }
}
