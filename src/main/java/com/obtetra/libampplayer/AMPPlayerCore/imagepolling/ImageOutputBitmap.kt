/*
 * Image output that carries a decoded Android Bitmap.
 */
package com.obtetra.libampplayer.AMPPlayerCore.imagepolling

import android.graphics.Bitmap

data class ImageOutputBitmap(val bitmap: Bitmap): ImageOutput()
