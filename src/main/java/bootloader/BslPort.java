package bootloader;

import app.bootloader.BootloaderSession;

/**
 * Link the protocol sends through; a step has finished once isBusy returns false.
 */
public interface BslPort {
    BootloaderSession.BootState getState();

    void close();

    void sendPacket(byte[] data, boolean waitAck);

    void setState(BootloaderSession.BootState state);

    void reportError(BslProtocol.ErrorCode errorCode);

    boolean isBusy();

    void flush();
}
