/*
 * Names two stream modes, live and play, with no behavior attached.
 */
package com.obtetra.acc_mobile.commons.stream;

public enum StreamMode {
    live,
    play

}
