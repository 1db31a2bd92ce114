package app.bootloader2;

import app.lannevex.PopupMessage;

/**
 * Antenna events AsatController forwards to the current screen; each comment names the reply
 * that fires it.
 */
public interface ModuleListener {
    /** Lock state read (00Q0). */
    void onModuleAttached();
    /** Device popup message (00N0). */
    void onInfoReceived(PopupMessage info);
    /** Battery voltage read (00P0). */
    void onModuleDetached();
    /** Custom satellite read (00F0). */
    void onModuleStarted();
    /** Walk over the user list finished. */
    void onModuleRestored();
    /** Smart configuration read (0080). */
    void onModuleStopped();
    /** Walk over all satellites timed out. */
    void onModuleResumed();
    /** Antenna status read (00B0). */
    void onModulePaused();
    /** User list read (0050), before its walk starts. */
    void onModuleCancelled();
    /** Walk over all satellites finished. */
    void onModuleInit();
    /** Walk over the user list timed out. */
    void onModuleError();
    /** One satellite record of a walk read; passes its index. */
    void onModuleStateChanged(int index);
    /** Serial number read (00R0). */
    void onModuleReset();
    /** Criteria version read (0030). */
    void onModuleBusy();
    /** Firmware version read (0010). */
    void onModuleIdle();
    /** Elevation limits read (00O0). */
    void onModuleUpdated();
}
