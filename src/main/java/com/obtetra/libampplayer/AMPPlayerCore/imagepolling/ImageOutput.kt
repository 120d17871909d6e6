/*
 * Closed set of image output forms, so a when over them needs no else.
 */
package com.obtetra.libampplayer.AMPPlayerCore.imagepolling

sealed class ImageOutput
