/*
 * Named integer ids for ten app resources, so code can refer to each resource by name.
 */
package app.ids;

public abstract class AppResourceIds {
    /**
     * Being static final ints, these count as constant expressions and can be used as switch case
     * labels and annotation values.
     */
    public static final int app_localizations = 2131689472; //0x7F0F0000
    public static final int asat_localizations = 2131689473; //0x7F0F0001
    public static final int ascloader = 2131689474; //0x7F0F0002
    public static final int batt_localizations = 2131689475; //0x7F0F0003
    public static final int hfp_h0_u10 = 2131689476; //0x7F0F0004
    public static final int hub_localizations = 2131689477; //0x7F0F0005
    public static final int notify = 2131689478; //0x7F0F0006
    public static final int psat_localizations = 2131689479; //0x7F0F0007
    public static final int solar_localizations = 2131689480; //0x7F0F0008
    public static final int tools_satellites = 2131689481; //0x7F0F0009
}
