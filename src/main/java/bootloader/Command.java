/*
 * Fields of one command packet, encoded by BslProtocol.sendCommandPacket.
 */
package bootloader;

public class Command {
    public char type;
    public int address;
    public int length;
    public int address2;
    public int length2;
    public char value;
    public short count;
}
