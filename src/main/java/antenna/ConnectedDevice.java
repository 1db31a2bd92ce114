package antenna;

import satellitedata.SatelliteInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An AutoSat device model (a DeviceModel row). line1 holds the supported hardware revisions
 * separated by ';', line2 the custom flash version file, which is null when the row stores "NULL".
 * Tags are the program areas, groups the criteria areas.
 */
public class ConnectedDevice extends SatelliteInfo {

    private String[] optionalAreas;

    public ConnectedDevice(int id, int priority, String name, String modelNumber, String hardwareIds,
                           String updateFile, String[] programAreas, String[] criteriaAreas) {
        this(id, priority, name, modelNumber, hardwareIds, updateFile, programAreas, criteriaAreas, new String[0]);
    }

    public ConnectedDevice(int id, int priority, String name, String modelNumber, String hardwareIds,
                           String updateFile, String[] programAreas, String[] criteriaAreas, String[] optionalAreas) {
        super(id, priority, name, modelNumber, hardwareIds, "NULL".equals(updateFile) ? null : updateFile,
                programAreas, criteriaAreas);
        this.optionalAreas = optionalAreas;
    }

    @Override
    public String getLine1() {
        return super.getLine1();
    }

    @Override
    public String getLine2() {
        return super.getLine2();
    }

    /**
     * Areas flashed after the program areas when present; empty, never null, when there are none.
     */
    public String[] getOptionalAreas() {
        return optionalAreas;
    }

    public List<String> getHardwareIds() {
        List<String> ids = new ArrayList<>();
        if (line1 != null && !line1.isEmpty()) {
            ids.addAll(Arrays.asList(line1.split(";")));
        }
        return ids;
    }

    /**
     * Called when the files of a hardware revision have been downloaded: the revision joins the
     * supported ones, upper case like the seeded "U".
     */
    public void setUpdateFile(String hardwareId) {
        String id = hardwareId.toUpperCase();
        if (!getHardwareIds().contains(id)) {
            line1 = (line1 == null || line1.isEmpty()) ? id : line1 + ";" + id;
        }
    }

    /**
     * The version list file of a hardware revision, e.g. "flatsat_u_version.txt".
     */
    public String getDefaultFlashFile(String hardwareId) {
        return getName().toLowerCase() + "_" + hardwareId.toLowerCase() + "_version.txt";
    }
}
