/*
 * Bottom sheet that lets the user pick a site filter: none, blue sites or address sites.
 * setContentView finds the three checkbox buttons and their rows before handing the view to the
 * dialog, so it must be called before show(filter), which marks the current filter. Tapping a row
 * marks only that filter and reports it to the listener without dismissing the sheet. Each time
 * the sheet is shown it opens in the collapsed state.
 */
package com.obtetra.acc_mobile.commons.dialog;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.obtetra.acc_mobile.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

public class BottomSheetSiteFilter extends BottomSheetDialog {
    private BottomSheetSiteFilterListener mListener;
    private FrameLayout mBottonSheet;

    private ImageButton mFilterNone;
    private ImageButton mFilterAddressSite;
    private ImageButton mFilterBlueSite;

    public enum SiteFilter {
        NONE,
        BLUE_SITE,
        ADDRESS_SITE
    }

    /**
     * The listener is called without a null check, so it must be non-null before any row is
     * tapped.
     */
    public BottomSheetSiteFilter(Context context,  BottomSheetSiteFilterListener listener) {
        super(context);
        mListener = listener;
    }

    @Override
    public void setContentView(View view) {
        mFilterNone = view.findViewById(R.id.checkbox_filter_none);
        mFilterAddressSite = view.findViewById(R.id.checkbox_filter_address_site);
        mFilterBlueSite = view.findViewById(R.id.checkbox_filter_blue_site);
        View noFilter = view.findViewById(R.id.site_no_filter);
        View blueSiteFilter = view.findViewById(R.id.site_blue_filter);
        View addressFilter = view.findViewById(R.id.site_address_filter);

        // Selection is updated before the listener is told, so the sheet already shows the new
        // choice when the callback runs.
        noFilter.setOnClickListener((v) -> {
            setCheck(SiteFilter.NONE);
            mListener.onItemSelected(SiteFilter.NONE);
        });
        blueSiteFilter.setOnClickListener((v) -> {
            setCheck(SiteFilter.BLUE_SITE);
            mListener.onItemSelected(SiteFilter.BLUE_SITE);
        });
        addressFilter.setOnClickListener((v) -> {
            setCheck(SiteFilter.ADDRESS_SITE);
            mListener.onItemSelected(SiteFilter.ADDRESS_SITE);
        });

        // Each time the dialog is shown, this finds the Material bottom sheet frame and collapses
        // it.
        this.setOnShowListener((dialog) -> {
            BottomSheetDialog dialogView = (BottomSheetDialog) dialog;
            mBottonSheet = (FrameLayout) dialogView.findViewById(R.id.design_bottom_sheet);
            BottomSheetBehavior bsb = BottomSheetBehavior.from(mBottonSheet);
            bsb.setState(BottomSheetBehavior.STATE_COLLAPSED);
        });

        super.setContentView(view);
    }

    /**
     * show BottomSheetDialog
     */
    public void show(SiteFilter dialogFilter) {
        setCheck(dialogFilter);
        super.show();
    }

    /**
     * NONE has no case of its own and is handled by the default branch, so exactly one button ends
     * up selected.
     */
    private void setCheck(SiteFilter dialogFilter) {
        switch (dialogFilter) {
            case ADDRESS_SITE:
                mFilterNone.setSelected(false);
                mFilterAddressSite.setSelected(true);
                mFilterBlueSite.setSelected(false);
                break;
            case BLUE_SITE:
                mFilterNone.setSelected(false);
                mFilterAddressSite.setSelected(false);
                mFilterBlueSite.setSelected(true);
                break;
            default:
                mFilterNone.setSelected(true);
                mFilterAddressSite.setSelected(false);
                mFilterBlueSite.setSelected(false);
                break;
        }
    }

}
