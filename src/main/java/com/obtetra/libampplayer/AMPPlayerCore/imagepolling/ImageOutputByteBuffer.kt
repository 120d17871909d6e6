/*
 * Image output that carries the image data in a ByteBuffer.
 */
package com.obtetra.libampplayer.AMPPlayerCore.imagepolling

import java.nio.ByteBuffer

data class ImageOutputByteBuffer(val buffer: ByteBuffer): ImageOutput()
