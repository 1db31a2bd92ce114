package app;

import java.util.Collection;

/**
 * load takes no input; loadAll receives a raw collection.
 */
public interface Loadable {
    public abstract void load();
    public abstract void loadAll(Collection l);
}
