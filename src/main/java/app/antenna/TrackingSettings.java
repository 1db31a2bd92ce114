/*
 * Reads fields by fixed position from the copied body: side at 0, limit 1, mode 2, band 3 and
 * range 4, with start and end as two-digit decimals at 6-7 and 8-9.
 */
package app.antenna;

import comm.frame.Frame;

/**
 * Copies the last settings body. getLimit, getBand and getRange return the digit's value, so '5'
 * gives 5.
 */
public class TrackingSettings {
  private char[] data = null;

  TrackingSettings() {
  }

  public int getRange() {
    if (data != null) {
      // A non-digit char gives its offset from '0', e.g. '#' gives -13; a body shorter than five
      // chars throws.
      return data[4] - '0';
    } else {
      return 0;
    }
  }

  public String getMode() {
    if (data != null) {
      return new String(data, 2, 1);
    } else {
      return "0"; // default
    }
  }

  public int getBand() {
    if (data != null) {
      return data[3] - '0';
    } else {
      return 0;
    }
  }

  public String getSide() {
    if (data != null) {
      return new String(data, 0, 1);
    } else {
      return "0"; // default
    }
  }

  public int getLimit() {
    if (data != null) {
      return data[1] - '0';
    } else {
      return 0;
    }
  }

  /**
   * Start and end catch every failure, so missing data, a short body or non-numeric text gives 0,
   * while the digit getters throw on a short body.
   */
  public int getStart() {
    try {
      return Integer.parseInt(new String(data, 6, 2));
    } catch (Exception ex) {
      return 0;
    }
  }

  public int getEnd() {
    try {
      return Integer.parseInt(new String(data, 8, 2));
    } catch (Exception ex) {
      return 0;
    }
  }

  void setData(Frame frame) {
    char[] buffer = frame.getBody();
    data = new char[buffer.length];
    System.arraycopy(buffer, 0, data, 0, buffer.length);
  }

  @Override
  public String toString() {
    // Joins side, limit, '-', mode, band and range, e.g. "12-034"; without data it is "00-000".
    return getSide() + getLimit() + '-' + getMode() + getBand() + getRange();
  }
}
