/*
 * Callbacks from the saved view action sheet, one per action row.
 */
package com.obtetra.acc_mobile.commons.dialog;

public interface BottomSheetSavedViewActionListener {
    void onRenameClick();
    void onModifyCamerasClick();
    void onRemoveClick(int savedViewPosition);
}
