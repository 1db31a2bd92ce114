/*
 * Describes one numbered input or output point. The constructor loads its text fields from a
 * HubDataController keyed by index and direction code, then derives value and displayValue from
 * rawValue and code through HubUtils. Setters replace fields later: setRawValue and setCode
 * recompute the derived pair so it stays in step, and the text setters strip '#' characters.
 */
package device.peripherals;

import app.bootloader.HubDataController;
import app.core.HubUtils;

public class IoPoint {
    private boolean active;
    private Direction direction;
    private int index;
    private String label;
    private String value;
    private String displayValue;
    private String description;
    private String minimum;
    private String maximum;
    private String rawValue;
    private String code;
    private String defaultValue;

    public IoPoint( Direction dir, int index, HubDataController dataController ){
        this.direction = dir;
        this.index = index;
        this.label = dataController.getIoName(this.index, dir.getCode());
        this.description = dataController.getLowName(this.index, dir.getCode());
        this.minimum = dataController.getHighName(this.index, dir.getCode());
        this.maximum = dataController.getLowCmdName(this.index, dir.getCode() );
        this.defaultValue = dataController.getHighCmdName(this.index, dir.getCode());
        this.rawValue = dataController.getLowIconNum(this.index, dir.getCode());
        this.code = dataController.getHighIconNum(this.index, dir.getCode());
        // rawValue and code must be assigned before these two lines, since both keys are built
        // from them.
        this.value = HubUtils.formatLKey(dir.getCode(),this.index,this.rawValue);
        this.displayValue = HubUtils.formatHKey(dir.getCode(),this.index,this.code);
    }

    void deactivate( ){
        this.active = false;
    }

    public int getIndex() {
        return index;
    }

    public Direction getDirection() {
        return direction;
    }

    public String getValue() {
        return this.value;
    }

    public String getDisplayValue() {
        return displayValue;
    }

    public String getMinimum() {
        return minimum;
    }

    public String getMaximum() {
        return maximum;
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    // a byte of '0' (0x30) marks the point as inactive
    void setActiveFromByte(Byte val) {
        // The comparison unboxes val, so a null Byte throws NullPointerException; until this runs,
        // active stays false.
        active = ( val!=0x30 );
    }

    public boolean isActive() {
        return active;
    }


    public void setMinimum(String minimum) {
        // A null argument throws NullPointerException here, as it does in the other '#'-stripping
        // setters.
        this.minimum = minimum.replace("#","");
    }

    public void setMaximum(String maximum) {
        this.maximum = maximum.replace("#","");
    }

    /**
     * Unlike the text setters, this keeps '#' characters, and it rebuilds value at once so
     * getValue never returns a key built from an earlier rawValue.
     */
    public void setRawValue(String val){
        rawValue = val;
        value = HubUtils.formatLKey(this.direction.getCode(),this.index,rawValue);
    }

    public void setCode(String code) {
        this.code = code;
        displayValue = HubUtils.formatHKey(direction.getCode(),index,this.code);
    }

    public void setDescription(String description) {
        this.description = description.replace("#","");
    }

    public void setLabel(String label) {
        this.label = label.replace("#","");
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue.replace("#","");
    }

    public String getRawValue() { return this.rawValue; }

    public String getCode() { return this.code; }

    /**
     * Codes 0x30 and 0x31 are the chars '0' and '1'; getCode supplies the direction argument
     * passed to every HubDataController and HubUtils lookup in this class.
     */
    public enum Direction {
        Input(0x30),
        Output(0x31);

        private final int code;

        Direction(int val) {
            code = val;
        }

        public int getCode() {
            return code;
        }
    }

}
