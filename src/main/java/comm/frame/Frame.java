/*
 * Holds one frame as a 4-char header and a 122-char body, both zeroed on construction, and exposes
 * them as raw char arrays or as byte copies.
 */
package comm.frame;

public class Frame {
    private char[] header = new char[4];
    private char[] body = new char[122];

    Frame() {
        clearHeader();
        clearBody();
    }

    private void clearHeader() {
        for (int i = 0; i < 4; i++) {
            header[i] = 0;
        }
    }

    private void clearBody() {
        for (int i = 0; i < 122; i++) {
            body[i] = 0;
        }
    }

    public byte[] headerBytes() {
        byte[] data = new byte[header.length];
        for (int i = 0; i < header.length; i++) {
            // The cast keeps only the low 8 bits of each char, so values above 255 are truncated.
            data[i] = (byte) header[i];
        }
        return data;
    }

    public byte[] bodyBytes() {
        byte[] data = new byte[body.length];
        for (int i = 0; i < body.length; i++) {
            data[i] = (byte) body[i];
        }
        return data;
    }

    char[] getHeader() {
        return header;
    }

    public char[] getBody() {
        return body;
    }
}
