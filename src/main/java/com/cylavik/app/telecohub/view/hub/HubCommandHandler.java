/*
 * Names the commands a hub screen can issue, grouped by device area, and one dispatch entry point
 * that receives a HubItem.
 */
package com.cylavik.app.telecohub.view.hub;

interface HubCommandHandler {

    enum HubCommand {
        Antenna_Status, Antenna_Open, Antenna_Close,
        Clima_Set, Clima_Off, Clima_Status,
        Generator_Start, Generator_Stop, Generator_AutoOn, Generator_AutoOff, Generator_Status,
        Aux_SetOut, Aux_Names, Aux_Low0, Aux_Low1, Aux_High0, Aux_High1, Aux_Status,
        Tracking_request,
        Battery_Status, Battery_Config,
    }

    void dispatch(HubItem item);
}
