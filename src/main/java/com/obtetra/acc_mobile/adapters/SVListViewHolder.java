/*
 * Shows the saved views as a horizontal, drag-reorderable strip of cards with an add button,
 * driven by the inner SVListAdapter, which reads this holder's list, search constraint, Handler
 * and orientation. Cards post their thumbnail refresh loops on the one Handler created here, start
 * them when attached and stop them when detached. Dragging goes through an ItemTouchHelper whose
 * callback reports moves, selection and release back to this holder, which swaps both the list
 * entries and their order values. When there are no saved views at all, a single placeholder card
 * takes the place of the list.
 */
package com.obtetra.acc_mobile.adapters;

import android.graphics.Rect;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtetra.acc_mobile.R;
import com.obtetra.acc_mobile.commons.MainController;
import com.obtetra.acc_mobile.data.objects.SavedView.SavedView;

import java.util.ArrayList;
import java.util.Collections;

public class SVListViewHolder extends CameraParentViewHolder implements SVItemMoveCallback.ItemMoveHelperListener {
    private View mRootView;
    private RecyclerView mRecyclerView;
    private ImageButton mAddBtn;
    private SVListAdapter mAdapter;
    private SavedViewItemListener mListener;
    private ArrayList<SavedView> mData;
    private String mSearchConstraint;
    /**
     * Shared by every card's loader, so disableThumbnailLoader can clear all of them at once.
     */
    private Handler mHandler;
    private LinearLayoutManager mLayoutManager;
    /**
     * Read once in the constructor and passed to every card to choose its layout.
     */
    private int mDeviceOrientation;

    public SVListViewHolder(View itemView) {
        super(itemView);

        mRootView = itemView;
        mRecyclerView = itemView.findViewById(R.id.save_views);
        mAddBtn = itemView.findViewById(R.id.add_view);

        mAdapter = new SVListAdapter();

        // The callback reports drags back through this holder's ItemMoveHelperListener methods.
        SVItemMoveCallback callback = new SVItemMoveCallback(this);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(mRecyclerView);

        mData = new ArrayList<>();
        mSearchConstraint = "";
        mHandler = new Handler();

        mAddBtn.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onAddSavedViewBtnClicked();
            }
        });


        HorizontalSpaceItemDecoration decorator = new HorizontalSpaceItemDecoration(itemView.getResources().getDimension(R.dimen.listitem_alert_info_thumbnail_horizontal_padding));

        mLayoutManager = new LinearLayoutManager(itemView.getContext(),RecyclerView.HORIZONTAL,false);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setHasFixedSize(false);

        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.setNestedScrollingEnabled(false);
        mRecyclerView.addItemDecoration(decorator);
        mDeviceOrientation = itemView.getContext().getResources().getConfiguration().orientation;
    }

    public void bindView(ArrayList<SavedView> savedViews, String updatedConstraint, boolean isOrientationChanged, SavedViewItemListener listener) {
        // The caller's list is held by reference, not copied, so the removals and drags below
        // change that list directly.
        mData = savedViews;
        mSearchConstraint = updatedConstraint;
        mListener = listener;

        // An orientation change rebinds every card. Otherwise only visible cards are rebound:
        // first 2 and last 5 gives a count of 4, covering positions 2 to 5. With nothing visible,
        // both are NO_POSITION and the count is 0.
        if (isOrientationChanged) {
            mAdapter.notifyDataSetChanged();
        } else {
            int firstVisibleItemPos = mLayoutManager.findFirstVisibleItemPosition();
            int lastVisibleItemPos = mLayoutManager.findLastVisibleItemPosition();
            mAdapter.notifyItemRangeChanged(firstVisibleItemPos, lastVisibleItemPos == RecyclerView.NO_POSITION ? 0 : lastVisibleItemPos - firstVisibleItemPos + 1);
        }

        configureAddSVButton(savedViews);
    }

    public void disableThumbnailLoader() {
        // A null token removes every pending runnable and message, which stops all cards' refresh
        // loops until they are started again.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Removes the saved view at layoutPosition from the controller and from this list. Example:
     * with orders 0, 1, 2, 3, removing the item with order 1 at position 1 lowers order 2 to 1 and
     * order 3 to 2; when the position is 0, the other orders are left as they are.
     */
    public void notifyItemRemove(int layoutPosition) {

        SavedView movedValue = mData.get(layoutPosition);
        int prevLayoutPosition = movedValue.getOrder();
        //Skip reorder when removed item is first item
        if (layoutPosition != 0) {
            for (SavedView value : MainController.Companion.getInstance().getAllSavedViewSync()) {
                if (value.getOrder() > prevLayoutPosition) {
                    value.setOrder(value.getOrder() - 1);
                }
            }
        }
        MainController.Companion.getInstance().removeSavedView(movedValue.getmGidSavedView());
        mData.remove(layoutPosition);

        mAdapter.notifyItemRemoved(layoutPosition);
        // Rebinds from the removed position onward so the cards that shifted left refresh their
        // content.
        mAdapter.notifyItemRangeChanged(layoutPosition, mAdapter.getItemCount());
        // Hides the add button once the list is empty.
        configureAddSVButton(mData);
    }

    @Override
    public void onColumnMoved(int fromPosition, int toPosition) {
        if (fromPosition < toPosition) {

            for (int i = fromPosition; i < toPosition; i++) {
                //Swap the order values along with the items
                swapId(i, i + 1);
                Collections.swap(mData, i, i + 1);
            }

        } else {

            for (int i = fromPosition; i > toPosition; i--) {
                //Swap the order values along with the items
                swapId(i, i - 1);
                Collections.swap(mData, i, i - 1);

            }
        }
        mAdapter.notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Exchanges only the order fields of two items and leaves the list itself unchanged.
     */
    private void swapId(int fromPosition, int toPosition) {
        int stagingId = mData.get(fromPosition).getOrder();
        mData.get(fromPosition).setOrder(mData.get(toPosition).getOrder());
        mData.get(toPosition).setOrder(stagingId);

    }

    /**
     * Tints the picked-up card while it is dragged, and onColumnClear restores white; both cast
     * the holder to a saved view card.
     */
    @Override
    public void onColumnSelected(RecyclerView.ViewHolder viewHolder) {
        ((SVItemViewHolder) viewHolder).setBackgroundColor(MainController.Companion.getInstance().getApplicationContext().getResources().getColor(R.color.shadow_gray));
    }

    @Override
    public void onColumnClear(RecyclerView.ViewHolder viewHolder) {
        ((SVItemViewHolder) viewHolder).setBackgroundColor(MainController.Companion.getInstance().getApplicationContext().getResources().getColor(R.color.bg_white));
    }

    public interface SavedViewItemListener {
        void onAddSavedViewBtnClicked();
        /**
         * The index passed here is looked up in the controller at tap time; it is not the card's
         * adapter position.
         */
        void onSavedViewClicked(SavedView savedView, int savedViewIndex);
        void onMoreButtonClick(SavedView savedView, int savedViewIndex);
    }

    /**
     * Adapter for the strip; it uses the outer holder's fields, so changes made by bindView take
     * effect on the next bind.
     */
    public class SVListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int ADD_MORE_VIEW = 0x0;
        private static final int SAVED_VIEW = 0x1;

        public SVListAdapter() {

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            switch (viewType) {
                case ADD_MORE_VIEW:
                    return new SVPlaceholderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.card_saved_view_add, parent, false));

                default:
                    return new SVItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.card_saved_view_item, parent, false));
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof SVItemViewHolder) {
                ((SVItemViewHolder) holder).bindView(mData.get(holder.getAdapterPosition()), mSearchConstraint, mHandler, mDeviceOrientation, new SVItemViewHolder.SVItemViewListener() {
                    @Override
                    public void onMoreBtnClicked(SavedView savedView) {
                        if (mListener != null) {
                            mListener.onMoreButtonClick(savedView, MainController.Companion.getInstance().getSavedViewIndex(savedView));
                        }
                    }

                    @Override
                    public void onSavedViewClicked(SavedView savedView) {
                        if (mListener != null) {
                            mListener.onSavedViewClicked(savedView, MainController.Companion.getInstance().getSavedViewIndex(savedView));
                        }
                    }
                });

            } else if (holder instanceof SVPlaceholderViewHolder) {
                ((SVPlaceholderViewHolder) holder).blindView(v -> {
                    if (mListener != null) {
                        mListener.onAddSavedViewBtnClicked();
                    }
                });
            }
        }

        @Override
        public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
            super.onViewAttachedToWindow(holder);

            // Starting loaders on attach and stopping them on detach keeps thumbnail refreshes
            // limited to cards on screen.
            if (holder instanceof SVItemViewHolder) {
                ((SVItemViewHolder) holder).startCameraLoader();
            }
        }

        @Override
        public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
            super.onViewDetachedFromWindow(holder);

            if (holder instanceof SVItemViewHolder) {
                ((SVItemViewHolder) holder).stopCameraLoader();
            }
        }

        @Override
        public int getItemViewType(int position) {

            // A card is a saved view unless the local list is empty, the position is 0, and the
            // controller holds no saved views either; only then is it the add placeholder.
            if (mData.size() != 0 || position != 0) {
                return SAVED_VIEW;
            } else if (MainController.Companion.getInstance().getAllSavedViewSync().size() != 0) {
                return SAVED_VIEW;
            }
            return ADD_MORE_VIEW;
        }

        @Override
        public int getItemCount() {
            // With no saved views anywhere, the strip shows one placeholder. With saved views in
            // the controller but none in mData, for example a search that matches nothing, the
            // count is 0 and no card is shown.
            boolean viewFound = mData.size() != 0 || MainController.Companion.getInstance().getAllSavedViewSync().size() != 0;

            return viewFound ?
                mData.size() :
                1;
        }
    }

    private void configureAddSVButton(ArrayList<SavedView> data) {
        // INVISIBLE keeps the button's space in the layout while it is hidden.
        if (data.size() == 0) {
            mAddBtn.setVisibility(View.INVISIBLE);
        } else {
            mAddBtn.setVisibility(View.VISIBLE);
        }
    }

    public class HorizontalSpaceItemDecoration extends RecyclerView.ItemDecoration {
        private float mHorizontalSpaceWidth;

        public HorizontalSpaceItemDecoration(float space) {
            this.mHorizontalSpaceWidth = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);

            // The first adapter item gets no left gap; every other item is offset by the
            // dimension, truncated to whole pixels.
            if (parent.getChildAdapterPosition(view) == 0) {
                outRect.left = 0;
            } else {
                outRect.left = (int) mHorizontalSpaceWidth;
            }

        }
    }
}
