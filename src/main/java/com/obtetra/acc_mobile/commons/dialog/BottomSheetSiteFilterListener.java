package com.obtetra.acc_mobile.commons.dialog;

/**
 * BottomSheetSiteFilterListener is interface used for select site filter
 */
public interface BottomSheetSiteFilterListener {
    /**
     * Callback when an item is selected in BottomSheetDialog
     */
    void onItemSelected(BottomSheetSiteFilter.SiteFilter siteFilter);
}
