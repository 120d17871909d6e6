/*
 * Pager adapter that creates one SavedViewStreamFragment per saved view in the view model, using
 * the page position as its argument. It keeps a SparseArray of the fragments that currently exist,
 * filled in instantiateItem and cleared in destroyItem. For positions whose page is not created,
 * getFragment returns null. Only the current page's fragment is resumed.
 */
package com.obtetra.acc_mobile.adapters

import android.util.SparseArray
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.obtetra.acc_mobile.fragments.saved_view.SavedViewStreamFragment
import com.obtetra.acc_mobile.viewModels.SavedViewStreamViewModel

class SavedViewStreamsPagerAdapter(fm: FragmentManager, var viewModel: SavedViewStreamViewModel)
    : FragmentStatePagerAdapter(fm,FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private var fragments = SparseArray<Fragment>()

    fun getFragment(position: Int): Fragment? {
        return fragments[position, null]
    }

    override fun getItem(position: Int): Fragment {
        return SavedViewStreamFragment.newInstance(position)
    }

    override fun getCount(): Int {
        return viewModel.savedViews.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // super returns the fragment it already holds for this position, or else one built by
        // getItem. Recording the result here covers both cases.
        val fragment = super.instantiateItem(container, position) as Fragment
        fragments.put(position, fragment)
        return fragment
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        fragments.remove(position)
        super.destroyItem(container, position, `object`)
    }

}
