/*
 * Builds the root screen that other activities extend: it installs an uncaught-exception handler,
 * inflates its layout into the inherited content container, sets up the toolbar and a navigation
 * drawer, and pins the app bar so the user cannot drag it. Tapping a drawer row only records the
 * choice, sets a flag and closes the drawer. The drawer-closed callback then starts the matching
 * screen or browser page and clears the flag, so navigation waits until the drawer has fully
 * closed. On a fresh start (no saved state) it also shows a terms dialog when the app was recently
 * upgraded or the terms are not accepted.
 */
package com.obtetra.acc_mobile.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.TypedArray
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.RelativeLayout
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.drawerlayout.widget.DrawerLayout
import androidx.drawerlayout.widget.DrawerLayout.DrawerListener
import com.obtetra.acc_mobile.R
import com.obtetra.acc_mobile.commons.ExceptionHandler
import com.obtetra.acc_mobile.commons.Settings
import com.obtetra.acc_mobile.commons.dialog.DialogFactory
import com.obtetra.acc_mobile.databinding.ActivityRootBinding
import com.obtetra.acc_mobile.databinding.ListitemDrawerBinding
import com.obtetra.acc_mobile.utils.DeviceUtil
import com.obtetra.acc_mobile.utils.Util
import com.google.android.material.appbar.AppBarLayout
import java.util.Locale

open class RootActivity : BaseActivity() {

    private var mDrawerListener: DrawerListener? = null
    /**
     * Set to true only by a row tap and cleared after a launch, so closing the drawer by swipe or
     * back press starts nothing.
     */
    private var shouldLaunchNewActivity = false
    /**
     * Holds one of the DRAWER_ITEM_* values. It keeps its last value after a launch, so the flag
     * above is what stops a later close from launching again.
     */
    private var mCurrentDrawerItem = DRAWER_ITEM_DEFAULT
    private var mDrawerToggle: ActionBarDrawerToggle? = null
    private lateinit var binding: ActivityRootBinding

    var mAppbarLayout: AppBarLayout? = null
    var mDrawerLayout: DrawerLayout? = null
    var mDrawerMenu: RelativeLayout? = null
    var mDrawerList: ListView? = null
    var mCoordinateLayout: CoordinatorLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        commonInit()
        // Passing true attaches the inflated views to contentContainer, and every binding field
        // read below comes from this inflation.
        binding = ActivityRootBinding.inflate(layoutInflater, contentContainer, true)
        mAppbarLayout = binding.activityRootFramelayoutContainer
        mDrawerLayout = binding.activityRootDrawerlayout
        mDrawerMenu = binding.activityRootRelativelayoutDrawer
        mDrawerList = binding.activityRootListviewDrawerNavigation
        mCoordinateLayout = binding.activityRootRelativelayoutContent

        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        supportActionBar
        // Not null here because setSupportActionBar was just called with a toolbar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(false)

        DeviceUtil.setWindowUiMode(this, mCoordinateLayout, DeviceUtil.WindowUiMode.FULLSCREEN_STANDARD, false)
        // The title count sets the drawer's row count, and getView reads the image IDs by the same
        // position. So the images array needs at least as many entries as the titles array, or a
        // row throws an index error.
        val mDrawerTitles = resources
                .getStringArray(R.array.drawer_list_item_names)

        val mDrawerImagesDefault = resources
                .obtainTypedArray(R.array.drawer_list_item_images_default)

        mDrawerListener = configureDrawerListener()
        val adapter = DrawerListAdapter(
                this@RootActivity,
                mDrawerImagesDefault, mDrawerTitles)
        mDrawerList!!.adapter = adapter
        mDrawerList!!.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                shouldLaunchNewActivity = true
                // Positions 0 to 3 map to constants with the same numbers. Any other position
                // gives DRAWER_ITEM_DEFAULT, for which onDrawerClosed does nothing.
                mCurrentDrawerItem = when (position) {
                    0 -> DRAWER_ITEM_SETTING
                    1 -> DRAWER_ITEM_ABOUT
                    2 -> DRAWER_ITEM_HELP
                    3 -> DRAWER_ITEM_BROWSER
                    else -> DRAWER_ITEM_DEFAULT
                }
                closeDrawer()
            }
        }

        // The toggle drives the drawer icon in the toolbar. It is set with setDrawerListener and
        // the navigation listener is added after it, so both get drawer events.
        mDrawerToggle = DrawerLayoutListener(this, mDrawerLayout, R.string.desc_drawer_accessibility_open, R.string.desc_drawer_accessibility_close)
        mDrawerToggle?.setDrawerIndicatorEnabled(true)
        mDrawerToggle?.setHomeAsUpIndicator(R.mipmap.ic_launcher)
        mDrawerLayout?.setDrawerListener(mDrawerToggle)
        mDrawerLayout?.addDrawerListener(mDrawerListener!!)
        // The adapter copied the resource IDs in its init block, so the TypedArray is not read
        // after this.
        mDrawerImagesDefault.recycle()

        configureCoordinateLayout(mCoordinateLayout)
    }


    private fun configureDrawerListener(): DrawerListener {
        return object : DrawerListener {
            override fun onDrawerClosed(drawerView: View) {
                when (mCurrentDrawerItem) {
                    DRAWER_ITEM_SETTING -> {
                        if (shouldLaunchNewActivity) {
                            launchSettingActivity()
                            shouldLaunchNewActivity = false
                        }
                    }
                    DRAWER_ITEM_ABOUT -> {
                        if (shouldLaunchNewActivity) {
                            launchAboutActivity()
                            shouldLaunchNewActivity = false
                        }
                    }
                    DRAWER_ITEM_HELP -> {
                        if (shouldLaunchNewActivity) {
                            launchExternalBrowserHelp()
                            shouldLaunchNewActivity = false
                        }
                    }
                    DRAWER_ITEM_BROWSER -> {
                        if (shouldLaunchNewActivity) {
                            launchExternalBrowser()
                            shouldLaunchNewActivity = false
                        }
                    }
                    else -> {
                    }
                }
            }

            override fun onDrawerOpened(drawerView: View) {}

            override fun onDrawerStateChanged(newState: Int) {}

            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}
        }
    }

    private fun configureCoordinateLayout(coordinatorLayout: CoordinatorLayout?) {
        val params = mAppbarLayout?.layoutParams
        // Throws ClassCastException if the app bar's parent is not a CoordinatorLayout, since only
        // then are its params CoordinatorLayout.LayoutParams.
        val layoutParams = params as CoordinatorLayout.LayoutParams
        layoutParams.behavior = AppBarLayout.Behavior()
        val appBarLayoutBehaviour = layoutParams.behavior as AppBarLayout.Behavior?
        // The app bar must not be dragged by the user
        appBarLayoutBehaviour?.setDragCallback(object : AppBarLayout.Behavior.DragCallback() {
            override fun canDrag(appBarLayout: AppBarLayout): Boolean {
                return false
            }
        })
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        // Matches the toggle's indicator to the drawer's current open or closed state, which may
        // have been restored from saved state.
        mDrawerToggle!!.syncState()
        super.onPostCreate(savedInstanceState)
        // A null bundle means first creation, so recreation (for example after rotation) does not
        // show the dialog again.
        if (savedInstanceState == null) if (Util.isAppRecentUpgrade(this@RootActivity)
                || !Settings.getTermsAccepted(this)) {
            val dialog = DialogFactory.getDialogFragmentTerms()
            dialog.show(supportFragmentManager, "DIALOG_FRAGMENT_TERMS")
            // The accepted flag is cleared while the dialog is shown, so a later fresh start shows
            // it again unless something sets the flag back to true.
            Settings.setTermsAccepted(this, false)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_root, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toggle consumes the home button to open or close the drawer. Every other item goes
        // to the superclass, since the when has only an else branch.
        return if (mDrawerToggle!!.onOptionsItemSelected(item)) {
            true
        } else when (item.itemId) {
            else -> super.onOptionsItemSelected(item)
        }
    }

    fun closeDrawer() {
        // Closing fires onDrawerClosed in the navigation listener, which is where any chosen
        // screen is actually launched.
        mDrawerLayout!!.closeDrawer(mDrawerMenu!!)
    }

    private fun commonInit() {
        // The handler applies to the whole process and is replaced each time a RootActivity is
        // created.
        val handler = ExceptionHandler(this)
        Thread.setDefaultUncaughtExceptionHandler(handler)
    }

    private fun launchSettingActivity() {
        val settingIntent = Intent(this,
                SettingActivity::class.java)
        // Together these flags bring an existing SettingActivity to the front instead of stacking
        // a new copy. AboutActivity gets no flags, so each launch adds a new instance.
        settingIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        startActivity(settingIntent)
    }

    private fun launchAboutActivity() {
        val settingIntent = Intent(this,
                AboutActivity::class.java)
        startActivity(settingIntent)
    }
    private fun launchExternalBrowserHelp() {
        var externalHelpURL = ""
        // Only the language code of the default locale is checked. For example, a device set to
        // fr_CA gets the "fr" page, and any language not listed gets the default page.
        when (Locale.getDefault().language) {
            "fr" -> externalHelpURL = "http://help.vendor.example/accmobile-android/fr/ACCMobile/ACCMobile3_HTML-Title.htm"
            "es" -> externalHelpURL = "http://help.vendor.example/accmobile-android/es/ACCMobile/ACCMobile3_HTML-Title.htm"
            "it" -> externalHelpURL = "http://help.vendor.example/accmobile-android/it/ACCMobile/ACCMobile3_HTML-Title.htm"
            "de" -> externalHelpURL = "http://help.vendor.example/accmobile-android/de/ACCMobile/ACCMobile3_HTML-Title.htm"
            else -> externalHelpURL = "http://help.vendor.example/accmobile-android/en-us/ACCMobile/ACCMobile3_HTML-Title.htm"
        }
        // ACTION_VIEW hands the URI to whatever app handles it, usually a browser.
        val externalBrowser = Intent(Intent.ACTION_VIEW, Uri.parse(externalHelpURL))
        startActivity(externalBrowser)
    }

    private fun launchExternalBrowser() {
        val externalBrowser = Intent(Intent.ACTION_VIEW, Uri.parse("https://support.vendor.example"))
        startActivity(externalBrowser)
    }

    /**
     * Rows use their position as both item and ID. The image IDs are copied out of the TypedArray
     * so that the caller can recycle it.
     */
    inner class DrawerListAdapter(
            mContext: Context,
            itemImagesDefault: TypedArray,
            var itemNames: Array<String>) : BaseAdapter() {
        /**
         * Sized from the constructor's TypedArray. The init block below fills it, and it runs
         * after this initializer because it comes later in the class body.
         */
        var itemImagesDefault: IntArray = IntArray(itemImagesDefault.length())
        var inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        override fun getCount(): Int {
            return itemNames.size
        }

        override fun getItem(position: Int): Any {
            return position
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val holder: DrawerItemHolder

            // A recycled row carries its holder in its tag. A new row is inflated only when there
            // is no convertView or it has no tag.
            if (convertView?.tag == null) {
                val listitemdrawer = ListitemDrawerBinding.inflate(inflater)

                holder = DrawerItemHolder(
                        listitemdrawer
                )
                listitemdrawer.root.tag = holder
            } else {
                holder = convertView?.tag as DrawerItemHolder
            }

            val mId = itemImagesDefault[position]
            holder.setImageResource(mId)

            val mTitle = itemNames[position]
            holder.setText(mTitle)
            // Returns the holder's root, which is the convertView itself when a row was reused.
            return holder.binding.root
        }

        inner class DrawerItemHolder(val binding: ListitemDrawerBinding) { fun setImageResource(resId: Int) {
                binding.listitemDrawerImageview.setImageResource(resId)
            }

            fun setText(text: String) {
                binding.listitemDrawerTextview.text = text
            }

        }

        init {
            // Here the plain name is the TypedArray constructor parameter and
            // this.itemImagesDefault is the IntArray. An entry with no resource becomes -1.
            for (i in 0 until itemImagesDefault.length()) {
                this.itemImagesDefault[i] = itemImagesDefault.getResourceId(i, -1)
            }
        }
    }

    /**
     * Both overrides only call super, so it behaves the same as ActionBarDrawerToggle.
     */
    class DrawerLayoutListener(activity: Activity, drawerLayout: DrawerLayout?, openDrawerContentDescRes: Int, closeDrawerContentDescRes: Int) : ActionBarDrawerToggle(activity, drawerLayout, openDrawerContentDescRes, closeDrawerContentDescRes) {
        override fun onDrawerOpened(drawerView: View) {
            super.onDrawerOpened(drawerView)
        }

        override fun onDrawerClosed(drawerView: View) {
            super.onDrawerClosed(drawerView)
        }
    }

    companion object {
        protected const val NAVDRAWER_ITEM_HOME = 0
        protected const val NAVDRAWER_ITEM_CAMERA = 1

        /**
         * DRAWER_ITEM_DEFAULT is -1 so that it differs from every valid row index. The other
         * values equal the drawer positions that map to them.
         */
        private const val DRAWER_ITEM_DEFAULT = -1
        private const val DRAWER_ITEM_SETTING = 0
        private const val DRAWER_ITEM_ABOUT = 1
        private const val DRAWER_ITEM_HELP = 2
        private const val DRAWER_ITEM_BROWSER = 3
    }
}
