/*
 * Shows a searchable, expandable camera list: a search bar at flat position 0, camera group rows,
 * and camera rows beneath each group. Groups come from the view model's cameraParentList, and the
 * adapter binds both the view model and the item into each row's data binding. The search holder
 * pushes typed text and focus state back into the view model. Binding a camera row asks the view
 * model to load a snapshot sized to the thumbnail dimensions. The list is refreshed through
 * DataSourceChangedListener, which needs the weak activity reference to be alive until release()
 * is called.
 */
package com.obtetra.acc_mobile.adapters

import android.animation.ObjectAnimator
import android.app.Activity
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.databinding.ObservableList
import androidx.recyclerview.widget.RecyclerView

import com.obtetra.acc_mobile.R
import com.obtetra.acc_mobile.bindings.CameraDisplayable
import com.obtetra.acc_mobile.bindings.CameraParentDisplayable
import com.obtetra.acc_mobile.databinding.ViewholderCameraBinding
import com.obtetra.acc_mobile.databinding.ViewholderCameraParentBinding
import com.obtetra.acc_mobile.databinding.ViewholderSearchBinding
import com.obtetra.acc_mobile.viewModels.CameraSelectionViewModel
import com.bignerdranch.expandablerecyclerview.ChildViewHolder
import com.bignerdranch.expandablerecyclerview.ExpandableRecyclerAdapter
import com.bignerdranch.expandablerecyclerview.ParentViewHolder
import com.bignerdranch.expandablerecyclerview.model.Parent

import java.lang.ref.WeakReference

class CameraSelectionListExpandableRecycleAdapter  (
    var viewModel: CameraSelectionViewModel,
    var activity: WeakReference<Activity>
):
        ExpandableRecyclerAdapter<CameraParentDisplayable, CameraDisplayable,
                ParentViewHolder<Parent<Any>, Any>, CameraSelectionListExpandableRecycleAdapter.CameraHolder>(viewModel.cameraParentList){

    /**
     * View type returned for flat position 0; only this class can change it, since the setter is
     * private.
     */
    companion object {
        var TYPE_SEARCH: Int = 3
            private set
    }

    /**
     * Thumbnail size in whole pixels, read once from dimension resources and passed to every
     * snapshot request.
     */
    private val cameraThumbnailWidth: Int
    private val cameraThumbnailHeight: Int

    /**
     * Requires the activity to be alive when the adapter is constructed; getDimension gives pixels
     * as a float, which Math.round turns into an Int.
     */
    init {
        cameraThumbnailWidth =
            Math.round(activity.get()!!.resources.getDimension(R.dimen.listitem_camera_list_thumbnail_width))
        cameraThumbnailHeight =
            Math.round(activity.get()!!.resources.getDimension(R.dimen.listitem_camera_list_thumbnail_height))
    }

    /**
     * After this, the listener's activity lookup returns null, so list changes no longer reach the
     * adapter.
     */
    fun release() {
        activity.clear()
    }


    /**
     * Holds this adapter, so it only has an effect once something registers it on the observable
     * parent list.
     */
    var dataSourceChangedListener: ObservableList.OnListChangedCallback<ObservableList<CameraParentDisplayable>> =
        DataSourceChangedListener(this)


    /**
     * Position 0 always becomes the search row, whatever the base class would report for the item
     * there.
     */
    override fun getItemViewType(flatPosition: Int): Int {
        return if (flatPosition == 0) {
            TYPE_SEARCH
        } else super.getItemViewType(flatPosition)
    }


    /**
     * The search type is sent straight to the parent factory below, so it gets the search layout
     * instead of the base class's choice between parent and child.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == TYPE_SEARCH)
            onCreateParentViewHolder(viewGroup, viewType)
        else
            // default route.
            super.onCreateViewHolder(viewGroup, viewType)

    }


    override fun onCreateParentViewHolder(parentViewGroup: ViewGroup, viewType: Int): ParentViewHolder<Parent<Any>, Any> {
        val layoutInflater = LayoutInflater.from(parentViewGroup.context)
        return if (viewType == TYPE_SEARCH) {
            val binding = ViewholderSearchBinding.inflate(layoutInflater, parentViewGroup, false)
            SearchHolder(binding, viewModel)
        } else {
            val binding =
                ViewholderCameraParentBinding.inflate(layoutInflater, parentViewGroup, false)
            CameraParentDisplayableViewHolder(binding)
        }
    }

    /**
     * Every child row uses the same camera layout, whatever the view type.
     */
    override fun onCreateChildViewHolder(childViewGroup: ViewGroup, viewType: Int): CameraHolder {
        val layoutInflater = LayoutInflater.from(childViewGroup.context)
        val binding = ViewholderCameraBinding.inflate(layoutInflater, childViewGroup, false)

        return CameraHolder(binding)
    }

    override fun onBindChildViewHolder(childViewHolder: CameraHolder, parentPosition: Int, childPosition: Int, child: CameraDisplayable) {
        bindCameraItem(childViewHolder, child)
    }

    override fun onBindParentViewHolder(parentViewHolder: ParentViewHolder<Parent<Any>, Any>, parentPosition: Int, parent: CameraParentDisplayable) {
        if (parentViewHolder is CameraParentDisplayableViewHolder) {
            val cameraParentDisplayableViewHolder =
                parentViewHolder
            // Reads the group from the view model by position rather than using the parent
            // argument.
            bindCameraParent(cameraParentDisplayableViewHolder, viewModel.cameraParentList[parentPosition] as CameraParentDisplayable)
        } else if (parentViewHolder is SearchHolder) {
            bindSearchBar(parentViewHolder)
        }
    }

    private fun bindCameraParent(holder: CameraParentDisplayableViewHolder, cameraParentDisplayable: CameraParentDisplayable) {
        holder.binding.cameraParent = cameraParentDisplayable
        holder.binding.viewModel = viewModel
        // Resets the arrow and divider to match the stored flag, so a recycled holder does not
        // keep the previous group's rotation or fade.
        holder.updateExpanded(cameraParentDisplayable.isExpanded)
    }

    private fun bindSearchBar(holder: SearchHolder) {
        holder.binding.viewModel = viewModel
    }

    /**
     * Runs on each bind, including when rows are recycled, so the snapshot request repeats
     * whenever a camera row scrolls back into view.
     */
    private fun bindCameraItem(holder: CameraHolder, camera: CameraDisplayable) {
        holder.binding.viewModel = viewModel
        holder.binding.camera = camera
        viewModel.onShouldLoadSnapshotFor(
            camera,
            cameraThumbnailWidth,
            cameraThumbnailHeight
        )
    }


    //<editor-fold desc="ViewHolders">

    class CameraHolder(val binding: ViewholderCameraBinding) : ChildViewHolder<Any>(binding.root)

    /**
     * Each instance attaches its three listeners once, in init, to the search field.
     */
    class SearchHolder(val binding: ViewholderSearchBinding, val viewModel: CameraSelectionViewModel) : ParentViewHolder<Parent<Any>, Any>(binding.root) {
        private var searchEditText: EditText = binding.root.findViewById(R.id.card_search_edit_text)


        // Mirrors the search field's focus into the view model's searching flags
        private val focusChangedCallback: View.OnFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View?, hasFocus: Boolean) {
                if (hasFocus) {
                    viewModel.isSearching.set(true)
                    viewModel.isSearchingFocused.set(true)
                } else {

                    viewModel.isSearching.set(false)
                    viewModel.isSearchingFocused.set(false)

                }
            }
        }


        /**
         * Every edit first marks searching as active and focused, then passes the new text to the
         * view model; a null sequence is sent as an empty string.
         */
        private val textChangedListener = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                viewModel.isSearching.set(true)
                viewModel.isSearchingFocused.set(true)
            }

            override fun afterTextChanged(s: Editable?) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s == null) {
                    viewModel.onSearchTextChanged("")
                } else {
                    viewModel.onSearchTextChanged(s.toString())
                }

            }

        }

        /**
         * Ending the edit action clears both flags; returning false leaves the action unconsumed,
         * so the platform's default handling still runs.
         */
        private val onEditActionListener = object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                viewModel.isSearching.set(false)
                viewModel.isSearchingFocused.set(false)
                return false
            }

        }

        init {
            searchEditText.addTextChangedListener(textChangedListener)
            searchEditText.onFocusChangeListener = focusChangedCallback
            searchEditText.setOnEditorActionListener(onEditActionListener)
        }

    }

    /**
     * Tracks the arrow's cumulative rotation in rotationAngel so that each toggle animates from
     * the last end angle.
     */
    class CameraParentDisplayableViewHolder(val binding: ViewholderCameraParentBinding) : ParentViewHolder<Parent<Any>, Any>(binding.root) {
        private var rotationAngel: Float = 0f
        private var divider: View = binding.root.findViewById(R.id.divider)
        private var arrow: ImageView = binding.root.findViewById(R.id.arrow)


        /**
         * The code treats expanded as the state before the toggle, so the group stores its
         * negation. Example: rotationAngel 0 and expanded false animates the arrow from 0 to 180
         * and fades the divider from 1 to 0; the next toggle, with true, animates 180 back to 0
         * and the divider from 0 to 1.
         */
        override fun onExpansionToggled(expanded: Boolean) {
            super.onExpansionToggled(expanded)

            // The binding may not have a group yet, so the flag is written only when one is set.
            if (binding.cameraParent != null) {
                binding.cameraParent!!.isExpanded = !expanded
            }

            if (expanded) {
                animateView(arrow, PROPERTY_ROTATION, rotationAngel, rotationAngel - ROTATION_ANGLE, ANIMATION_DURATION)
                animateView(divider, PROPERTY_ALPHA, 0f, 1f, ANIMATION_DURATION)
                arrow.rotationX = rotationAngel - ROTATION_ANGLE
                rotationAngel -= ROTATION_ANGLE
            } else {
                animateView(arrow, PROPERTY_ROTATION, rotationAngel, rotationAngel + ROTATION_ANGLE, ANIMATION_DURATION)
                animateView(divider, PROPERTY_ALPHA, 1f, 0f, ANIMATION_DURATION)
                arrow.rotationX = rotationAngel - ROTATION_ANGLE
                rotationAngel += ROTATION_ANGLE
            }
        }

        /**
         * Starts a fire-and-forget animation and keeps no reference to it, so overlapping toggles
         * can run at the same time.
         */
        private fun animateView(viewToAnimate: View, property: String, from: Float, to: Float, duration: Long) {
            val animation = ObjectAnimator.ofFloat(viewToAnimate, property, from, to)
            animation.duration = duration
            animation.start()
        }

        /**
         * Both branches reset rotationAngel to 0, so only the icon resource shows the state; the
         * next toggle starts its rotation from 0.
         */
        fun updateExpanded(isExpanded: Boolean) {
            arrow.rotationX = 0f

            if (isExpanded) {
                rotationAngel = 0f
                arrow.setImageResource(R.drawable.ic_expanded);
            } else {
                rotationAngel = 0f
                arrow.setImageResource(R.drawable.ic_expand);
            }

            // Expanded groups hide the divider (alpha 0) and collapsed groups show it (alpha 1),
            // matching the end values of the toggle animation.
            var opacity = if (isExpanded) 0f else 1f
            divider.alpha = opacity

        }

        companion object {

            private const val PROPERTY_ROTATION = "rotationX"
            private const val PROPERTY_ALPHA = "alpha"
            /**
             * Degrees added or subtracted per toggle; it is an Int mixed with Float angles.
             */
            private const val ROTATION_ANGLE = 180

            private const val ANIMATION_DURATION = 300L
        }

    }
    //</editor-fold>

}
