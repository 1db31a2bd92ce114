/*
 * Screens that AppContext can mark as current; Home is the default.
 */
package app;

public enum Screen {
    Home,
    Hub,
    AutoSat,
    PortSat,
    Battery,
    Solar,
    Config,
    Tools,
    News
}
