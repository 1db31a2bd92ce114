package com.cylavik.app.telecohub.view.portsat;

/**
 * Method to provide antenna commands control from external view
 */
interface PSatCommandListener {

    /**
     * Setup the request handler from the inheriting view
     * @param request Command to process
     */
    void handleCommand(PSatCommandRequest request);

    /**
     * List of possible command request
     */
    enum AntennaCommand {
        /**
         * Antenna entries cover status, open/close and satellite choice; Alarm and QuickSearch
         * each have On, Off and Request.
         */
        Antenna_Status,
        Antenna_Open,
        Antenna_Close,
        Antenna_OpenSatList,
        Antenna_ChangeSat,
        Alarm_On,
        Alarm_Off,
        Alarm_Request,
        QuickSearch_On,
        QuickSearch_Off,
        QuickSearch_Request
    }
}
