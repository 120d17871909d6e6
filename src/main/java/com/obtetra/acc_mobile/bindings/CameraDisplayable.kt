/*
 * Wraps a Camera with observable selection state, a selection-order label and a snapshot for data
 * binding, plus a lazily resolved site name.
 */
package com.obtetra.acc_mobile.bindings

import android.graphics.Bitmap
import androidx.databinding.ObservableBoolean
import androidx.databinding.ObservableField
import com.obtetra.acc_mobile.commons.MainController
import com.obtetra.acc_mobile.data.gid.GidSite
import com.obtetra.acc_mobile.data.objects.Camera
import java.lang.ref.WeakReference

class CameraDisplayable(val camera: Camera)  {
    var selected: ObservableBoolean = ObservableBoolean(false)
    var selectedOrder: ObservableField<String> = ObservableField("")
    /**
     * Looked up once on first read from the camera's server gid; a missing site or name gives an
     * empty string.
     */
    val siteName: String by lazy { MainController.getInstance().getSite(GidSite(camera.gidCamera.serverGid))?.name?:"" }
    /**
     * A WeakReference lets the bitmap be collected, so readers must handle a cleared reference.
     */
    var snapshot: ObservableField<WeakReference<Bitmap>> = ObservableField()
}
