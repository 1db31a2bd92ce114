package antenna;

import comm.frame.Frame;

/**
 * Keeps a copy of a settings frame body and exposes a two-character header and the six characters
 * that follow, or "" before any frame.
 */
public class CriteriaRecord {
    private char[] data = null;

    CriteriaRecord() {

    }

    public String getHeader() {
        return data != null ? new String(data, 0, 2) : "";
    }

    public String getBody() {
        return data != null ? new String(data, 2, 6) : "";
    }

    void copyFrom(Frame frame) {
        char[] src = frame.getBody();
        data = new char[src.length];
        System.arraycopy(src, 0, data, 0, src.length);
    }

    @Override
    public String toString() {
        return getHeader() + getBody();
    }
}
