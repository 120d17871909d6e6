/*
 * Translates ItemTouchHelper drag callbacks into three listener calls: onColumnSelected when a
 * holder is picked up, onColumnMoved with adapter positions for every step over another item, and
 * onColumnClear once the dragged view has been reset after the drop. The listener owns the data
 * and does the actual reorder.
 */
package com.obtetra.acc_mobile.adapters;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Drag-to-reorder for saved view lists and panels. A long press starts the drag in any direction;
 * swiping is off. Each step of a drag, the pick-up and the drop are reported to the listener.
 */
public class SVItemMoveCallback extends ItemTouchHelper.Callback {

    private final ItemMoveHelperListener mListener;

    public SVItemMoveCallback(ItemMoveHelperListener listener) {
        mListener = listener;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // Dragging is allowed in all four directions, so items can move in grids as well as lists;
        // the swipe flags passed below are 0.
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        return makeMovementFlags(dragFlags, 0);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                          @NonNull RecyclerView.ViewHolder target) {
        // Returning true tells ItemTouchHelper the step happened, but the data only changes if the
        // listener moves it; dragging the item at position 2 over position 3 reports (2, 3).
        mListener.onColumnMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // The idle state comes with a null holder; the drop is reported from clearView instead.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            mListener.onColumnSelected(viewHolder);
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // super.clearView first resets the dragged view's translation and elevation, so the
        // listener sees the view back in its resting state.
        super.clearView(recyclerView, viewHolder);
        mListener.onColumnClear(viewHolder);
    }

    public interface ItemMoveHelperListener {
        void onColumnMoved(int fromPosition, int toPosition);
        void onColumnSelected(RecyclerView.ViewHolder viewHolder);
        void onColumnClear(RecyclerView.ViewHolder viewHolder);
    }
}
