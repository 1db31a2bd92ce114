package satlist;

import java.util.List;

/**
 * Supplies the SatelliteItem rows a SatelliteListFragment shows, in display order.
 */
public interface SatelliteListProvider {
    List getItems();
}
