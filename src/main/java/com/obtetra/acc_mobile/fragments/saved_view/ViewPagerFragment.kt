package com.obtetra.acc_mobile.fragments.saved_view

/**
 * Interface to establish callback functions whenever the ViewPager is being scrolled to a new page.
 */
interface ViewPagerFragment {
    /**
     * Called once the pager settles on this page.
     */
    fun onSelected()
    /**
     * Called when another page is picked, before scrolling settles.
     */
    fun onDeselected()
}
