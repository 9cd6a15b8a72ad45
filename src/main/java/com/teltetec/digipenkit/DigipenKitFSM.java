/*
 * Holds the kit's current state, starting in Disconnected, and gives each state the shared kit,
 * data, settings and calibration objects plus itself as mContext, so states can switch through
 * setState. These fields are always wired before onEntry runs, so a state's entry code can rely on
 * them.
 */
package com.teltetec.digipenkit;

class DigipenKitFSM {
    DigipenKitState actualState = new Disconnected();
    DigipenKit digipenKit;
    DigipenData digipenData;
    Settings settings;
    DigipenCalibration digipenCalibration;


    DigipenKitFSM(DigipenKit digipenKit) {
        this.digipenKit = digipenKit;
        this.digipenData = digipenKit.digipenData;
        this.settings = digipenKit.digipenData.settings;
        this.digipenCalibration = digipenKit.digipenData.digipenCalibration;
        actualState.digipenKit = this.digipenKit;
        actualState.digipenData = digipenData;
        actualState.settings = settings;
        actualState.digipenCalibration = digipenCalibration;
        actualState.mContext = this;
        actualState.onEntry();
    }

    protected void setState(DigipenKitState newState) {
        // The old state's onExit runs before the swap, and the new state's fields are set before
        // its onEntry.
        actualState.onExit();
        actualState = newState;
        this.actualState.digipenKit = this.digipenKit;
        this.actualState.digipenData = digipenData;
        this.actualState.settings = settings;
        this.actualState.digipenCalibration = digipenCalibration;
        actualState.mContext = this;
        actualState.onEntry();
    }
}
