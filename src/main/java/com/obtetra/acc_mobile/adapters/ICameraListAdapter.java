package com.obtetra.acc_mobile.adapters;

import com.obtetra.acc_mobile.activities.MainActivity;

/**
 * Interface to support the API required for the adapter to work with the RecyclerView
 * and SearchView
 */
public interface ICameraListAdapter {
    void setConstraint(String constraint);
    /**
     * Returns the text last stored by setConstraint.
     */
    String getConstraint();
    void setActivity(MainActivity activity);
    void dismissKeyboard();
    void release();
    void updateList();
    void updateDataSource(boolean shouldUpdateSavedViews);
    void handleHiddenChanged(boolean isHidden);
}
