/*
 * Keeps a copy of the body of the last user configuration frame and reads single characters and
 * two-digit fields at fixed offsets. Each reader returns "0" or 0 before any frame has been
 * copied.
 */
package antenna;

import comm.frame.Frame;

public class ConfigRecord {
    private char[] data = null;

    ConfigRecord() {

    }

    public int getFour() {
        // Returns the character's code, not its digit value: '3' gives 51.
        return data != null ? (int)data[4] : 0;
    }

    public String getTwo() {
        return data != null ? new String(data, 2,1) : "0";
    }

    public int getThree() {
        return data != null ? (int)data[3] : 0;
    }

    public String getZero() {
        return data != null ? new String(data, 0, 1) : "0";
    }

    public int getOne() {
        return data != null ? (int)data[1] : 0;
    }

    public int getSix() {
        try {
            // Null data or a non-numeric field also yields 0, because the exception is caught.
            return Integer.parseInt(new String(data, 6, 2));
        }
        catch (Exception ex) {
            return 0;
        }
    }

    public int getEight() {
        try {
            return Integer.parseInt(new String(data, 8, 2));
        }
        catch (Exception ex) {
            return 0;
        }
    }

    void copyFrom(Frame frame) {
        char[] src = frame.getBody();
        data = new char[src.length];
        System.arraycopy(src, 0, data, 0, src.length);
    }

    @Override
    public String toString() {
        // Joins char 0, the code of char 1, "-", char 2, and the codes of chars 3 and 4.
        return getZero() + getOne() + "-" + getTwo() + getThree() + getFour();
    }
}
