package app;

import app.lannevex.LocalizedLabel;

import java.util.Collection;

/**
 * load takes no input; loadAll receives the scanned devices.
 */
public interface Loadable {
    public abstract void load();
    public abstract void loadAll(Collection<LocalizedLabel> l);
}
