/*
 * Callback interface that receives a SatelliteItem when an antenna action fires, with the kinds of
 * action listed in a nested enum.
 */
package com.cylavik.app.telecohub.view.autosat;

interface AntennaActionListener {

    void onAntennaAction(SatelliteItem item);

    enum AntennaAction {
        Antenna_Status, Antenna_Open, Antenna_Close, Antenna_OpenSatList, Antenna_ChangeSat
    }
}
