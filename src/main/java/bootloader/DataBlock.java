/*
 * Block number and 256-byte payload for one BslProtocol data packet.
 */
package bootloader;

public class DataBlock {
    public byte[] data;
    public char blockNumber;
}
