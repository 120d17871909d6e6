/*
 * Callbacks that SingleCameraRetryClient invokes on each connection check of a camera.
 */
package com.obtetra.acc_mobile.player

import com.obtetra.acc_mobile.data.gid.GidCamera

interface SingleCameraRetryListener {
    fun onRetrying(gidCamera: GidCamera)
    fun onRetrySucceed(gidCamera: GidCamera)
}
