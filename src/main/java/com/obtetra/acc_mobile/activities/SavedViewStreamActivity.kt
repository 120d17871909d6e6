/*
 * Hosts a saved view screen that swaps between a saved views fragment and a camera selection
 * fragment in one container, backed by a SavedViewStreamViewModel holding the current index and
 * saved view. onCreate inflates the layout, then commonInit seeds the view model, sets window
 * flags and the toolbar, and shows the saved views fragment. The toolbar's extra action opens a
 * bottom sheet whose rename, remove and modify cameras callbacks come back here; modify cameras
 * pushes the camera selection fragment onto the back stack. The currentFragment tag follows
 * whichever fragment was navigated to and is saved and restored with instance state.
 */
package com.obtetra.acc_mobile.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders

import com.obtetra.acc_mobile.R
import com.obtetra.acc_mobile.commons.AsyncResponseDialog
import com.obtetra.acc_mobile.commons.MainController
import com.obtetra.acc_mobile.commons.dialog.BottomSheetSavedViewActionListener
import com.obtetra.acc_mobile.commons.dialog.DialogFactory
import com.obtetra.acc_mobile.data.events.notification.ScreenClickEvent
import com.obtetra.acc_mobile.data.objects.SavedView.SavedView
import com.obtetra.acc_mobile.fragments.saved_view.CameraSelectionFragment
import com.obtetra.acc_mobile.fragments.saved_view.CameraSelectionFragmentListener
import com.obtetra.acc_mobile.fragments.saved_view.SavedViewsFragment
import com.obtetra.acc_mobile.utils.DeviceUtil
import com.obtetra.acc_mobile.utils.LogUtils
import com.obtetra.acc_mobile.utils.Util
import com.obtetra.acc_mobile.viewModels.SavedViewStreamViewModel

import org.greenrobot.eventbus.EventBus

/**
 * Acts as the listener for both the bottom sheet actions and the camera selection fragment, so
 * their callbacks land in this activity.
 */
class SavedViewStreamActivity : BaseActivity(), BottomSheetSavedViewActionListener, CameraSelectionFragmentListener {

    companion object {
        /**
         * These tags are used both as fragment manager tags and as the values held in
         * currentFragment.
         */
        const val FRAGMENT_CAMERA_SELECTION = "CAMERA_SELECTION_FRAGMENT"
        const val FRAGMENT_SAVED_VIEWS = "SAVED_VIEWS_FRAGMENT"
        const val KEY_CURRENT_FRAGMENT = "KEY_CURRENT_FRAGMENT"

        const val KEY_GID_SAVED_VIEW = "KEY_GID_SAVED_VIEW"
        /**
         * Intent extra read once in commonInit; if it is missing, getIntExtra returns -1.
         */
        const val KEY_SAVED_VIEW_INDEX = "KEY_SAVED_VIEW_INDEX"
    }

    /**
     * Set only while the saved views fragment is on top; its generated id is what
     * onOptionsItemSelected matches against.
     */
    private var mActionsMenuItem: MenuItem? = null
    private lateinit var viewModel: SavedViewStreamViewModel

    private lateinit var mLayout : ViewGroup
    private lateinit var mLogger : LogUtils

    /**
     * Holds FRAGMENT_SAVED_VIEWS or FRAGMENT_CAMERA_SELECTION; it is first assigned in commonInit,
     * so reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var currentFragment : String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout is inflated before commonInit because commonInit looks up the frame layout
        // and toolbar by id.
        LayoutInflater.from(this).inflate(R.layout.activity_saved_view_stream, this.contentContainer)
        commonInit()
    }

    private fun commonInit() {
        // ViewModelProviders keeps the same instance across configuration changes, which is why
        // the index check below works.
        viewModel = ViewModelProviders.of(this).get(SavedViewStreamViewModel::class.java)

        val intent = intent

        // Only assign the index from the intent while the view model is being initialized,
        // so an existing view model keeps its data.
        if (viewModel.currentIndex == -1) {
            // If the intent has no index extra, this stores -1 again, so the extra is read once
            // more on the next recreation.
            viewModel.currentIndex = intent.getIntExtra(KEY_SAVED_VIEW_INDEX, -1)
        }

        mLayout = findViewById(R.id.activity_saved_view_stream_frame_layout)
        mLogger = LogUtils.getLogger(javaClass)
        if (MainController.getInstance().preventScreenLock) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        configureToolbar(toolbar)

        // set the window layout to fullscreen
        DeviceUtil.setWindowUiMode(this, mLayout, DeviceUtil.WindowUiMode.FULLSCREEN_STANDARD, false)
        DeviceUtil.adjustViewgroupHeightForTransparentNavBar(this, mLayout,
                MainController.getInstance().hasSoftwareKeyboard)

        // On recreation the fragment manager has already restored fragments, so this finds the
        // existing one by tag and attaches it instead of adding a duplicate.
        navigateToSavedViewFragment()
    }

    private fun configureToolbar(toolbar : Toolbar) {
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // hide title. We show the title in the toolbar through a custom layout.
        supportActionBar!!.setDisplayShowTitleEnabled(false)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Only ACTION_DOWN posts, so one gesture sends one ScreenClickEvent; the event still goes
        // to super so children receive the touch.
        if (ev.action == MotionEvent.ACTION_DOWN) {
            EventBus.getDefault().post(ScreenClickEvent())
        }

        return super.dispatchTouchEvent(ev)
    }

    // region Menu

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The last fragment in the list decides the menu; with no fragments this is null and the
        // default menu is used.
        val fragment = supportFragmentManager.fragments.lastOrNull()
        return if (fragment is SavedViewsFragment) {
            // only extend the menu when the saved views fragment is shown.
            mActionsMenuItem = menu?.add(Menu.NONE, View.generateViewId(), Menu.NONE, "ic_more")
            mActionsMenuItem?.setIcon(R.drawable.ic_more_24px)
            mActionsMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            true
        } else super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        // The null check keeps clicks from matching when the saved views fragment never added the
        // actions item.
        if (mActionsMenuItem != null && itemId == mActionsMenuItem?.itemId) {
            this.onActionsMenuItemPressed()
        }
        else if (itemId == android.R.id.home) {
            // The toolbar up arrow behaves exactly like the back button.
            this.onBackPressed()
        }
        else {
            return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onBackPressed() {
        // Back from camera selection pops the back stack entry added in
        // navigateToCameraSelectionFragment, so the tag is reset before super pops it.
        if (currentFragment == FRAGMENT_CAMERA_SELECTION) {
            currentFragment = FRAGMENT_SAVED_VIEWS
        }
        super.onBackPressed()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(KEY_CURRENT_FRAGMENT, currentFragment)
        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // A state bundle without the key falls back to the saved views fragment.
        val fragmentSavedInstance = savedInstanceState.getString(KEY_CURRENT_FRAGMENT,
                FRAGMENT_SAVED_VIEWS)
        super.onRestoreInstanceState(savedInstanceState)

        // commonInit has already set the tag to saved views during onCreate, so this only
        // navigates when camera selection was saved: a saved CAMERA_SELECTION differs and leads to
        // navigateToCameraSelectionFragment.
        if (fragmentSavedInstance == currentFragment) {
            return
        } else {
            currentFragment = fragmentSavedInstance
            if (fragmentSavedInstance == FRAGMENT_SAVED_VIEWS) {
                navigateToSavedViewFragment()
            } else {
                navigateToCameraSelectionFragment()
            }
        }
    }

    // region Fragments

    private fun navigateToSavedViewFragment() {
        // This local shadows the field; the assignment at the end uses this. to reach the field.
        var currentFragment = supportFragmentManager.findFragmentByTag(FRAGMENT_SAVED_VIEWS)
                as SavedViewsFragment?

        if (currentFragment == null) {
            // Fragment is added for the first time.
            currentFragment = SavedViewsFragment.newInstance()
            // Added without a back stack entry, so pressing back here leaves the activity.
            supportFragmentManager.beginTransaction()
                    .add(R.id.fragment_container, currentFragment, FRAGMENT_SAVED_VIEWS)
                    .commit()
        } else {
            // Fragment already exists and is attached again.
            supportFragmentManager.beginTransaction().attach(currentFragment).commit()
        }
        this.currentFragment = FRAGMENT_SAVED_VIEWS
    }

    private fun navigateToCameraSelectionFragment() {
        var currentFragment = supportFragmentManager.findFragmentByTag(FRAGMENT_CAMERA_SELECTION)
                as CameraSelectionFragment?

        val transaction = supportFragmentManager.beginTransaction()

        if (currentFragment == null) {
            // Fragment is added for the first time.
            currentFragment = CameraSelectionFragment.newInstance(viewModel.currentSavedView!!, this)
            // Replaced with a back stack entry, so back pops it and the saved views fragment
            // returns.
            transaction.addToBackStack(null)
                    .replace(R.id.fragment_container, currentFragment, FRAGMENT_CAMERA_SELECTION)
                    .commit()
        } else {
            // Fragment already exists and is attached again.
            currentFragment.listener = this
            currentFragment.savedView = viewModel.currentSavedView!!

            transaction.attach(currentFragment).commit()
        }
        this.currentFragment = FRAGMENT_CAMERA_SELECTION
    }

    // endregion Fragments

    fun setActivityTitle(title: String, subTitle: String? = null) {
        findViewById<TextView>(R.id.toolbar_title).text = title
        findViewById<TextView>(R.id.toolbar_subtitle).text = subTitle

        // A null subtitle hides the subtitle view so no empty line takes up toolbar space.
        if (subTitle == null) {
            findViewById<TextView>(R.id.toolbar_subtitle).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.toolbar_subtitle).visibility = View.VISIBLE
        }
    }

    // save view bottom sheet actions
    private fun onActionsMenuItemPressed() {
        // show dialog
        Util.showSavedviewActionBottomSheet(this, viewModel.currentSavedView,
                0, true, this)
    }

    override fun onRenameClick() {
        // Without a current saved view the action does nothing.
        val sV = viewModel.currentSavedView
        if (sV != null) {
            val dialogFragment =
                    DialogFactory.getDialogFragmentRenameSavedView(getString(R.string.savedview_action_dialog_rename) + " "
                            + sV.name, sV.name)

            dialogFragment.setOnPositiveListener(object : AsyncResponseDialog.PositiveListener<String> {
                override fun onPositiveResponse(name: String?) {

                    // rename saved view
                    sV.name = name

                    setActivityTitle(sV.name, viewModel.getPageSubTitle())
                }
            })
            dialogFragment.show(supportFragmentManager, "RENAME_SAVED_VIEW_DIALOG_TAG")
        }
    }

    override fun onRemoveClick(index: Int) {
        // show dialog
        val sV = viewModel.currentSavedView
        if (sV != null) {
            DialogFactory.getDialogFragmentConfirmation(getString(R.string.savedview_action_dialog_remove) + " "
                    + sV.name, getString(R.string.savedview_dialog_delete_confirmation_title), getString(R.string.savedview_dialog_delete_pos_btn_title),
                    object : AsyncResponseDialog.PositiveListener<Any> {
                        override fun onPositiveResponse(response: Any?) {
                            val mainController = MainController.getInstance()
                            // The saved view is removed by its gid, then back leaves this screen,
                            // since it no longer exists.
                            mainController.removeSavedView(sV.getmGidSavedView())
                            onBackPressed()
                        }
                    }, getString(R.string.savedview_dialog_delete_neg_btn_title),
                    object : AsyncResponseDialog.NegativeListener {
                        override fun onNegativeResponse(error: Error?) {
                            // nothing to do
                        }
                    }).show(supportFragmentManager, "Delete_SV")
        }
    }

    override fun onModifyCamerasClick() {
        val sV = viewModel.currentSavedView
        if (sV != null) {
            // Opens camera selection only when a current saved view exists, which meets that
            // method's non-null precondition.
            navigateToCameraSelectionFragment()
        }
    }
    // end save view bottom sheet actions

    override fun onPageTitleChanged(title : String) {
        // Passes only a title, so the subtitle is hidden.
        this.setActivityTitle(title)
    }

    override fun onRightMenuItemClicked(savedView: SavedView) {
        // The camera selection's right menu item returns to the saved views fragment through the
        // same back path.
        onBackPressed()
    }

    override val rightMenuItemTitle: String get() {
        // Label shown by the camera selection fragment for its right menu item.
        return getString(R.string.savedview_create_navigate_button_save)
    }

    // endregion Menu
}
