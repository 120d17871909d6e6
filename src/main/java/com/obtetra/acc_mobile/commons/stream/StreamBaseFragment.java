/*
 * Base stream fragment that implements StreamFragment with empty hooks for subclasses to override.
 * It also keeps the options menu it receives so that setMenuItem can show or hide items.
 */
package com.obtetra.acc_mobile.commons.stream;

import android.view.Menu;
import android.view.MenuInflater;

import androidx.fragment.app.Fragment;

import com.obtetra.acc_mobile.activities.CameraStreamActivity;

public class StreamBaseFragment extends Fragment implements StreamFragment {

    private Menu menu;

    /**
     * Does nothing before onCreateOptionsMenu has stored a menu, or when the id is not in that
     * menu.
     */
    public void setMenuItem(int menuItem, boolean menuVisibility) {
        if (menu != null) {
            if (menu.findItem(menuItem) != null) {
                menu.findItem(menuItem).setVisible(menuVisibility);

            }
        }
    }

    @Override
    public void shouldUpdateVideoProgress() {}

    @Override
    public void shouldUpdateMetadata() {}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        this.menu = menu;
    }

    public void enableFullScreenMode(boolean isLiveView) {}

    public void disableFullScreenMode(boolean isLiveView) {}

    public void setStreamFragmentInteractionListener(CameraStreamActivity.OnStreamFragmentInteractionListener mListener) {
    }

    public void isVisible(boolean visible) {}
}
