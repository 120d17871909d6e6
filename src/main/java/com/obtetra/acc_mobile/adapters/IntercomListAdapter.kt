/*
 * Shows pending intercom call events as cards, each stored with the callback that handles that
 * card's answer, view and ignore buttons. On a tap, the view holder finds its item by adapter
 * position and calls that item's callback, choosing the method by button id. Binding turns the
 * event's site and camera id into a camera through MainController, fills in the name and location,
 * and asks for a live snapshot; the image or the fallback icon is then set on the main thread.
 * add, remove and clear change the backing list and then refresh the whole list.
 */
package com.obtetra.acc_mobile.adapters

import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageButton
import androidx.recyclerview.widget.RecyclerView

import com.obtetra.acc_mobile.R
import com.obtetra.acc_mobile.commons.MainController
import com.obtetra.acc_mobile.data.events.notification.IntercomCallEvent
import com.obtetra.acc_mobile.data.gid.GidCamera
import com.obtetra.acc_mobile.networks.socket.io.ResponseHandler
import com.obtetra.acc_mobile.utils.Util

class IntercomListAdapter(
    private val data: MutableList<Pair<IntercomCallEvent, Callback>> = mutableListOf(),
    val mainController: MainController = MainController.getInstance()
) : RecyclerView.Adapter<IntercomListAdapter.IntercomViewHolder>() {

    /**
     * Snapshot request size in pixels, read once from dimension resources; getDimension gives a
     * float, which toInt truncates.
     */
    private val imageSize: Size
    init {
        imageSize = Size(
            mainController.applicationContext.resources
                .getDimension(R.dimen.intercom_banner_image_width).toInt(),
            mainController.applicationContext.resources
                .getDimension(R.dimen.intercom_banner_image_height).toInt()
        )
    }

    interface Callback  {
        fun onAnswer(intercom: IntercomCallEvent)
        fun onView(intercom: IntercomCallEvent)
        fun onIgnore(intercom: IntercomCallEvent)
    }

    // create a view holder class
    inner class IntercomViewHolder(v: View) : RecyclerView.ViewHolder(v),
        View.OnClickListener {
        var cameraName: TextView? = null
        var cameraLocation: TextView? = null
        var cameraImage: ImageView? = null

        override fun onClick(v: View?) {
            // A tap can arrive after its item was removed but before layout ends, when there is no
            // position; returning here keeps data from being indexed with that value.
            if (adapterPosition == RecyclerView.NO_POSITION) return
            val itemViewWithCallback: Pair<IntercomCallEvent, Callback> = data[adapterPosition]
            // Any other view id is ignored.
            when(v?.id) {
                R.id.answerButton -> itemViewWithCallback.second.onAnswer(itemViewWithCallback.first)
                R.id.ignoreButton -> itemViewWithCallback.second.onIgnore(itemViewWithCallback.first)
                R.id.viewButton -> itemViewWithCallback.second.onView(itemViewWithCallback.first)
            }
        }

        /**
         * All three buttons share this holder as their listener, so the id check in onClick is the
         * only thing that tells them apart.
         */
        init {
            cameraName = v.findViewById<View>(R.id.cameraName) as TextView
            cameraLocation = v.findViewById<View>(R.id.cameraLocation) as TextView
            cameraImage = v.findViewById<View>(R.id.cameraImage) as ImageView
            v.findViewById<AppCompatImageButton>(R.id.answerButton).setOnClickListener(this)
            v.findViewById<AppCompatImageButton>(R.id.ignoreButton).setOnClickListener(this)
            v.findViewById<AppCompatImageButton>(R.id.viewButton).setOnClickListener(this)
        }
    }

    // Override onCreateViewHolder method
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): IntercomViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val cardView = layoutInflater
            .inflate(R.layout.card_intercom, parent, false)
        return IntercomViewHolder(cardView)
    }

    override fun onBindViewHolder(
        itemview: IntercomViewHolder,
        position: Int
    ) {
        val gidCamera = GidCamera(data[position].first.gidSite, data[position].first.cameraId)
        val camera = mainController.getCamera(gidCamera)
        if (camera != null) {
            itemview.cameraName?.text = camera.name
            itemview.cameraLocation?.text = camera.location
            MainController.getInstance()
                .getLiveSnapshot(gidCamera, imageSize.width, imageSize.height, false, true,
                    ResponseHandler.Listener { bitmap ->
                        MainController.getInstance().postOnMainThread {
                            // Both snapshot outcomes are posted to the main thread before they
                            // touch the ImageView.
                            itemview.cameraImage?.setImageBitmap(bitmap)
                        }
                    },
                    { _ ->
                        MainController.getInstance().postOnMainThread {
                            itemview.cameraImage?.setImageBitmap(
                                Util.getBitmap(mainController.applicationContext,  R.drawable.ic_missing_image))
                        }
                    })
        } else {
            // With no known camera, the text is cleared so that a recycled holder does not keep
            // the previous card's camera details.
            itemview.cameraName?.text = ""
            itemview.cameraLocation?.text = ""
            itemview.cameraImage?.setImageBitmap(Util.getBitmap(mainController.applicationContext,  R.drawable.ic_missing_image))
        }
    }

    // Override getItemCount method
    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * An index outside 0 until getItemCount() throws IndexOutOfBoundsException.
     */
    fun getIntercomEvent(index: Int): IntercomCallEvent {
        return data[index].first
    }

    /**
     * Appends to the end without checking for duplicates, so the same event can be shown twice.
     */
    fun add(intercomCallEvent: IntercomCallEvent, callBack: Callback) {
        this.data.add(Pair(intercomCallEvent, callBack))
        this.notifyDataSetChanged()
    }

    /**
     * Removes only the first pair whose event is equal to the argument. Returning at once stops
     * the loop from going on over the list it just changed. If nothing matches, the list and the
     * display stay as they were.
     */
    fun remove(intercomCallEvent: IntercomCallEvent) {
        this.data.forEach {
            if (it.first == intercomCallEvent) {
                this.data.remove(it)
                this.notifyDataSetChanged()
                return
            }
        }
    }

    fun clear() {
        this.data.clear()
        this.notifyDataSetChanged()
    }
}
