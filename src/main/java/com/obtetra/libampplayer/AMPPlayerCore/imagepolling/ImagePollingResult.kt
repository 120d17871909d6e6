/*
 * Outcomes passed to the polling listener: a decoded frame or an error.
 */
package com.obtetra.libampplayer.AMPPlayerCore.imagepolling

sealed class ImagePollingResult
