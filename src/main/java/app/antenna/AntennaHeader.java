/*
 * Keeps its own copy of the last header body; getType returns its first two chars and getBody the
 * next six, both empty before any data.
 */
package app.antenna;

import comm.frame.Frame;

public class AntennaHeader {
  private char[] data = null;

  AntennaHeader() {
  }

  public String getType() {
    if (data != null) {
      return new String(data, 0, 2);
    } else {
      return "";
    }
  }

  public String getBody() {
    if (data != null) {
      return new String(data, 2, 6);
    } else {
      return "";
    }
  }

  void setData(Frame frame) {
    char[] buffer = frame.getBody();
    data = new char[buffer.length];
    System.arraycopy(buffer, 0, data, 0, buffer.length);
  }

  @Override
  public String toString() {
    return getType() + getBody();
  }
}
