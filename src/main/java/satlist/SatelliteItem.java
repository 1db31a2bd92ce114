package satlist;

import satellitedata.IndexedSatellite;

/**
 * One row of the satellite checklist: a satellite and whether it is ticked.
 */
public class SatelliteItem {

    private IndexedSatellite satellite;
    private boolean selected;

    public SatelliteItem(IndexedSatellite satellite, boolean selected) {
        this.satellite = satellite;
        this.selected = selected;
    }

    public IndexedSatellite getSatellite() {
        return satellite;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
