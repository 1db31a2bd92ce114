/*
 * Holds one queued register query: the target group, the register address as hex text and the hex
 * request, set once by the package-private constructor and only read afterwards.
 */
package solar.device;

/**
 * Queued query transaction.
 */
public class Command {

    public enum CommandType {
        SCharger,
        SPanel,
        SBattery,
        SLoad
    }

    private CommandType type;
    // Target register address
    private String address;
    /**
     * Hex request without its checksum; the sender appends one before writing.
     */
    private String data;

    Command(CommandType type, String address, String data) {
        this.type = type;
        this.address = address;
        this.data = data;
    }

    public String getAddress() { return address; }
    public String getData() { return data; }
    public CommandType getType() {
        return type;
    }
}
