package com.obtetra.libampplayer.AMPEntity

/**
 * Source states. NONE has ordinal zero, ahead of OPENED and CLOSED.
 */
enum class AMPSourceStatus {
    NONE, EOF, EOD, ERROR, DECODER_SETUP_FAILED, OPENED, CLOSED
}
