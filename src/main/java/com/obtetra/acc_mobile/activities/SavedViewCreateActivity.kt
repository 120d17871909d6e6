/*
 * Runs a two-step flow for building a saved view: a camera selection list first, then a creation
 * screen, both shown in one fragment container. The currentFragment field tracks which step is
 * showing. It is written to the instance state bundle and read back on restore, so the activity
 * can re-navigate to the same step. The activity-scoped ViewModel holds the SavedView picked in
 * the first step, so it outlives recreation. The toolbar home button and the system back button
 * both go through onBackPressed, which keeps the tracked step in line with the back stack.
 */
package com.obtetra.acc_mobile.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders

import com.obtetra.acc_mobile.R
import com.obtetra.acc_mobile.commons.MainController
import com.obtetra.acc_mobile.data.objects.SavedView.SavedView
import com.obtetra.acc_mobile.fragments.saved_view.CameraSelectionFragment
import com.obtetra.acc_mobile.fragments.saved_view.CameraSelectionFragmentListener
import com.obtetra.acc_mobile.fragments.saved_view.SavedViewCreateFragment
import com.obtetra.acc_mobile.utils.DeviceUtil
import com.obtetra.acc_mobile.utils.LogUtils
import com.obtetra.acc_mobile.viewModels.SavedViewCreateViewModel

class SavedViewCreateActivity : BaseActivity(), CameraSelectionFragmentListener {

    private lateinit var logger: LogUtils
    private lateinit var layout: ViewGroup
    /**
     * Holds one of the two tags from the companion object; the navigate methods set it, and
     * restore, back and showCameraSelection read it.
     */
    private var currentFragment: String = FRAGMENT_CAMERA_SELECTION_LIST
    private lateinit var savedViewCreateViewModel: SavedViewCreateViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val mInflater = LayoutInflater.from(this)
        mInflater.inflate(R.layout.activity_create_saved_view, this.contentContainer)
        commonInit()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(FRAGMENT_CURRENT_KEY, currentFragment)
        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // Falls back to the camera selection step when the bundle has no stored value.
        currentFragment = savedInstanceState.getString(FRAGMENT_CURRENT_KEY, FRAGMENT_CAMERA_SELECTION_LIST)!!
        super.onRestoreInstanceState(savedInstanceState)
        // Manually call the transition to the correct fragment
        if (currentFragment == FRAGMENT_CAMERA_SELECTION_LIST) {
            navigateToCameraSelectionFragment()
        } else {
            // Passes false so a restored creation step appears without the slide animation.
            navigateToSavedViewCreateFragment(false)
        }
    }

    override fun onBackPressed() {
        // Only the creation step is pushed onto the back stack, so a back press from it pops back
        // to the camera list; the tracked step is reset to match before the pop.
        if (currentFragment == FRAGMENT_SAVED_VIEW_CREATION) {
            currentFragment = FRAGMENT_CAMERA_SELECTION_LIST
        }
        super.onBackPressed()
    }


    private fun commonInit() {
        // Scoped to the activity, so savedView survives configuration changes and both navigate
        // paths read the same instance.
        savedViewCreateViewModel = ViewModelProviders.of(this).get(SavedViewCreateViewModel::class.java)

        layout = findViewById(R.id.activity_create_saved_view_frame_layout)!!

        logger = LogUtils.getLogger(javaClass)

        val toolbar: Toolbar = findViewById(R.id.toolbar)!!
        configureToolbar(toolbar)

        DeviceUtil.setWindowUiMode(this, layout, DeviceUtil.WindowUiMode.FULLSCREEN_STANDARD, false)
        DeviceUtil.adjustViewgroupHeightForTransparentNavBar(this, layout, MainController.instance.hasSoftwareKeyboard)

        // Always starts at camera selection here; onRestoreInstanceState runs after onCreate and
        // may then switch to the stored step.
        currentFragment = FRAGMENT_CAMERA_SELECTION_LIST
        when (FRAGMENT_CAMERA_SELECTION_LIST) {
            FRAGMENT_CAMERA_SELECTION_LIST -> {
                navigateToCameraSelectionFragment()
            }
            else -> {
                navigateToSavedViewCreateFragment(false)
            }
        }
    }

    private fun navigateToCameraSelectionFragment() {
        val manager = this.supportFragmentManager
        // A fragment kept by the fragment manager under this tag is reused and reattached. Its
        // listener is pointed back at this activity instance and its savedView is refreshed from
        // the ViewModel, because both are set as fields rather than carried in arguments.
        var fragment = manager.findFragmentByTag(FRAGMENT_CAMERA_SELECTION_LIST) as CameraSelectionFragment?
        if (fragment == null) {
            fragment = CameraSelectionFragment.newInstance(savedViewCreateViewModel.savedView, this)
            manager.beginTransaction().add(R.id.fragment_container, fragment, FRAGMENT_CAMERA_SELECTION_LIST).commit()
        } else {
            fragment.listener = this
            fragment.savedView = savedViewCreateViewModel.savedView
            manager.beginTransaction().attach(fragment).commit()
        }
        currentFragment = FRAGMENT_CAMERA_SELECTION_LIST
    }

    private fun navigateToSavedViewCreateFragment(shouldAnimate: Boolean){
        val manager = this.supportFragmentManager
        val fragment = manager.findFragmentByTag(FRAGMENT_SAVED_VIEW_CREATION)  as SavedViewCreateFragment?
        val trans =  manager.beginTransaction()
        if (fragment == null){
            val createFragment = SavedViewCreateFragment.newInstance()
            // Forward navigation slides the new screen in from the right and the old one out to
            // the left; popping the back stack plays the reverse pair.
            if(shouldAnimate){
                val animationEnter  = R.anim.enter_from_right
                val animationExit   = R.anim.exit_to_left
                val popAnimationEnter   = R.anim.enter_from_left
                val popAnimationExit    = R.anim.exit_to_right
                trans.setCustomAnimations(animationEnter, animationExit, popAnimationEnter, popAnimationExit)
            }
            // Replaces the container's content with the creation step and records the transaction
            // on the back stack, so back or showCameraSelection can undo it.
            trans.addToBackStack(null).replace(R.id.fragment_container, createFragment, FRAGMENT_SAVED_VIEW_CREATION).commit()
        } else {
            if(shouldAnimate){
                val animationEnter  = R.anim.enter_from_right
                val animationExit   = R.anim.exit_to_left
                val popAnimationEnter   = R.anim.enter_from_left
                val popAnimationExit    = R.anim.exit_to_right
                trans.setCustomAnimations(animationEnter, animationExit, popAnimationEnter, popAnimationExit)
            }
            // An existing creation fragment is only reattached, and no new back stack entry is
            // added.
            trans.attach(fragment).commit()
        }
        currentFragment = FRAGMENT_SAVED_VIEW_CREATION
    }

    private fun configureToolbar(toolbar: Toolbar) {
        setSupportActionBar(toolbar)

        this.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        this.supportActionBar!!.setDisplayShowTitleEnabled(false)

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Makes the toolbar up arrow behave exactly like the system back button.
                onBackPressed()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    fun setActivityTitle(title: String) {
        val toolbarTitle = findViewById<TextView>(R.id.title)
        toolbarTitle.text = title
    }

    fun showCameraSelection() {
        // Pops the creation transaction first so the camera list is not left underneath it; the
        // count check skips the pop when nothing is stacked.
        if (currentFragment == FRAGMENT_SAVED_VIEW_CREATION && supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
        }
        navigateToCameraSelectionFragment()
    }

    companion object {
        const val FRAGMENT_CURRENT_KEY = "CURRENT_FRAGMENT_KEY"
        const val FRAGMENT_CAMERA_SELECTION_LIST = "CAMERA_SELECTION_LIST_FRAGMENT"
        const val FRAGMENT_SAVED_VIEW_CREATION = "SAVED_VIEW_CREATION_FRAGMENT"
    }

    /**
     * Shows the title reported by the fragment in the toolbar's TextView.
     */
    override fun onPageTitleChanged(title: String) {
        setActivityTitle(title)
    }

    override fun onRightMenuItemClicked(savedView:SavedView) {
        // Stores the selection in the ViewModel before moving forward, so it is kept across
        // recreation and handed back to the camera list when it is shown again.
        savedViewCreateViewModel.savedView = savedView
        navigateToSavedViewCreateFragment(true)
    }

    /**
     * Supplies the label for the fragment's right menu item from the string resources.
     */
    override val rightMenuItemTitle: String get() {
        return getString(R.string.savedview_create_navigate_button_title)
    }
}
