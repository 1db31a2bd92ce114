/*
 * Declares BLE UUIDs as static constants, each parsed by UUID.fromString when the class loads. The
 * class is abstract so it cannot be instantiated directly, and package-private so only code in
 * this package can read the constants.
 */
package com.cylavik.app.telecohub.control.ble;

import java.util.UUID;

/**
 * Contains the BLE UUIDs used by the app.
 */
abstract class BleUuids {
    /**
     * The defined UUID for the Model Number characteristic (read).
     */
    static final UUID ModelNumberUuid = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");

    /**
     * The defined UUID for the Hardware Revision characteristic (read).
     */
    static final UUID HardwareRevisionUuid = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");

    /**
     * Null UUID
     */
    static final UUID NullUuid = UUID.fromString("00000000-0000-0000-0000-000000000000");

    /**
     * CddUuidA, B, C and D all parse the same string, as do CdeUuidA to D, so the constants in
     * each group compare equal with equals(). UUID.fromString ignores hex letter case.
     */
    static final UUID CddUuidA = UUID.fromString("0003CDD0-0000-1000-8000-00805F9B0131");

    static final UUID CdeUuidA = UUID.fromString("0003CDE0-0000-1000-8000-00805F9B0131");

    static final UUID CddUuidB = UUID.fromString("0003CDD0-0000-1000-8000-00805F9B0131");

    static final UUID CdeUuidB = UUID.fromString("0003CDE0-0000-1000-8000-00805F9B0131");

    static final UUID CddUuidC = UUID.fromString("0003CDD0-0000-1000-8000-00805F9B0131");

    static final UUID CdeUuidC = UUID.fromString("0003CDE0-0000-1000-8000-00805F9B0131");

    static final UUID CddUuidD = UUID.fromString("0003CDD0-0000-1000-8000-00805F9B0131");

    static final UUID CdeUuidD = UUID.fromString("0003CDE0-0000-1000-8000-00805F9B0131");

    /**
     * This and the three Ff constants end in the Bluetooth base suffix
     * 0000-1000-8000-00805F9B34FB, so each is a 16-bit short UUID in 128-bit form.
     */
    static final UUID FeeServiceUuid = UUID.fromString("0000FEE9-0000-1000-8000-00805F9B34FB");

    static final UUID VendorServiceUuid  = UUID.fromString("D44BC439-ABFD-45A2-B575-925416129600");

    static final UUID FfServiceUuid = UUID.fromString("0000FF00-0000-1000-8000-00805F9B34FB");

    static final UUID FfWriteUuid = UUID.fromString("0000FF02-0000-1000-8000-00805F9B34FB");

    static final UUID FfNotifyUuid = UUID.fromString("0000FF01-0000-1000-8000-00805F9B34FB");
}
