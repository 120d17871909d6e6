/*
 * Mutable pair of average and peak power that the recorder's level meter overwrites in place and
 * hands to its listener.
 */
package com.obtetra.acc_mobile.commons.audio;

public class LevelMeterState {

    /**
     * Public fields allow direct access alongside the getters and setters.
     */
    public float mAveragePower;
    public float mPeakPower;

    public LevelMeterState(float averagePower, float peakPower) {
        this.mAveragePower = averagePower;
        this.mPeakPower = peakPower;
    }

    public float getAveragePower() {
        return this.mAveragePower;
    }

    public void setAveragePower( float power ) {
        this.mAveragePower = power;
    }

    public float getPeakPower() {
        return this.mPeakPower;
    }

    public void setPeakPower( float power ) {
        this.mPeakPower = power;
    }
}
