/*
 * Shows saved views one page at a time in a ViewPager and keeps an activity-scoped view model's
 * current index in step with the page the user settles on. onPageSelected tells the previously
 * current page to deselect and records the new position. Once scrolling goes idle,
 * onPageScrollStateChanged commits that position to the view model, refreshes the activity title
 * and tells the new page it is selected. onResume moves the pager back to the model's index.
 */
package com.obtetra.acc_mobile.fragments.saved_view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager

import com.obtetra.acc_mobile.R
import com.obtetra.acc_mobile.activities.SavedViewStreamActivity
import com.obtetra.acc_mobile.adapters.SavedViewStreamsPagerAdapter
import com.obtetra.acc_mobile.databinding.FragmentSavedViewsBinding
import com.obtetra.acc_mobile.viewModels.SavedViewStreamViewModel

/**
 * Fragment for displaying one or more Saved Views.
 * Display Saved Views one at a time in a view pager.
 */
class SavedViewsFragment: Fragment(), ViewPager.OnPageChangeListener {
    private lateinit var fragmentViewPager: ViewPager
    private lateinit var savedViewStreamsPagerAdapter: SavedViewStreamsPagerAdapter
    private lateinit var viewModel: SavedViewStreamViewModel
    /**
     * Position from the last onPageSelected, held until scrolling stops; -1 means no page has been
     * selected yet, so the idle handler commits nothing.
     */
    var currentIndex = -1

    companion object {
        fun newInstance(): SavedViewsFragment {
            return SavedViewsFragment()
        }
    }

    //region Lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Scoped to the activity so the index and current saved view are shared with the pager
        // adapter and outlive this fragment's view.
        viewModel = ViewModelProviders.of(activity!!)[SavedViewStreamViewModel::class.java]
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val binding: FragmentSavedViewsBinding =
            DataBindingUtil.inflate(inflater, R.layout.fragment_saved_views, container, false)

        fragmentViewPager = binding.root.findViewById(R.id.fragment_saved_views_view_pager)
        fragmentViewPager.addOnPageChangeListener(this)
        savedViewStreamsPagerAdapter = SavedViewStreamsPagerAdapter(childFragmentManager, viewModel)
        fragmentViewPager.adapter = savedViewStreamsPagerAdapter

        return binding.root
    }

    override fun onResume() {
        super.onResume()
        fragmentViewPager.currentItem = viewModel.currentIndex

        // display correct page title
        val activity = this.activity as SavedViewStreamActivity?
        activity?.setActivityTitle("${viewModel.currentSavedView?.name ?: ""}", viewModel.getPageSubTitle())
    }

    override fun onDestroyView() {
        // Detaches the listener so the pager does not call back into this fragment after its view
        // is gone.
        fragmentViewPager.removeOnPageChangeListener(this)
        super.onDestroyView()
    }
    //endregion Lifecycle

    //region ViewPager listener
    override fun onPageScrollStateChanged(state: Int) {
        // Commits only once the scroll settles on a page other than the one the model already
        // holds, so a drag that returns to the same page changes nothing.
        if (state == ViewPager.SCROLL_STATE_IDLE && currentIndex != -1 && currentIndex != viewModel.currentIndex) {
            viewModel.currentIndex = currentIndex
            // If the adapter returns no fragment for this index, the title and onSelected are
            // skipped, though the index was already stored above.
            var selectedFragment = savedViewStreamsPagerAdapter.getFragment(currentIndex) as ViewPagerFragment?

            if (selectedFragment != null) {
                // display correct page title
                val activity = this.activity as SavedViewStreamActivity?
                activity?.setActivityTitle("${viewModel.currentSavedView?.name ?: ""}", viewModel.getPageSubTitle())

                selectedFragment.onSelected()
            }
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    override fun onPageSelected(position: Int) {
        // The model's index still names the previous page here, because it is only updated in the
        // idle handler.
        var currentFragment = (savedViewStreamsPagerAdapter.getFragment(viewModel.currentIndex) as ViewPagerFragment?)
        currentFragment?.onDeselected()

        currentIndex = position
    }
    //endregion ViewPager listener
}
