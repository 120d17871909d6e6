/*
 * Holds one representation's attributes as raw strings, including bandwidth, width, height and
 * sample rate, so callers must parse the numbers themselves.
 */
package com.obtetra.libampplayer.AMPModel

class RepresentationInfo (val id: String,
                                   val bandwidth: String,
                                   val width: String,
                                   val height: String,
                                   val mineType: String,
                                   val codec: String,
                                   val audioSampleRate: String,
                                   val url: String)
