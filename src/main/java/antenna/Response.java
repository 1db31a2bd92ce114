/*
 * Extends TrackingStatus with a reply code and a success flag read from a frame body.
 */
package antenna;

import comm.frame.Frame;
import satellitedata.TrackingStatus;

public class Response extends TrackingStatus {
    private String code = null;
    private boolean ok = false;
    Response() {
        super();
    }
    public String getCode() {
        return code;
    }
    public boolean isOk() {
        return ok;
    }
    public void clearOk() {
        ok = false;
    }
    public void setOk() {
        ok = true;
    }
    /**
     * Body bytes 0 to 3 become the code, and byte 4 must be "0" for ok. A body too short for
     * either part leaves that part null or false.
     */
    public void parse(Frame frame) {
        try {
            code = new String(frame.bodyBytes(), 0, 4);
        } catch (Exception ex) {
            code = null;
        }
        try {
            String response = new String(frame.bodyBytes(), 4, 1);
            ok = response.equals("0");
        } catch (Exception ex) {
            ok = false;
        }
    }
}
