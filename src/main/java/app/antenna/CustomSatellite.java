/*
 * A SatelliteInfo subclass that passes all eight constructor arguments straight to the superclass;
 * its getLine1 and getLine2 overrides just return the superclass values.
 */
package app.antenna;

import satellitedata.SatelliteInfo;

public class CustomSatellite extends SatelliteInfo {

  public CustomSatellite(int id, int band, String name, String serial, String line1, String line2, String[] actives, String[] banned ) {
    super(id, band, name, serial, line1, line2, actives, banned);
  }

  @Override
  public String getLine1() {
    return super.getLine1();
  }

  @Override
  public String getLine2() {
    return super.getLine2();
  }
}
