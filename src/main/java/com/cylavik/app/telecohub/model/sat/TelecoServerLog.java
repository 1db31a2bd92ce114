/*
 * Holds one log record as ten String fields that are set only by the constructor and read back
 * through getters. With private fields and no setters, the values fixed at construction do not
 * change, and since nothing is validated, any field may be null or empty.
 */
package com.cylavik.app.telecohub.model.sat;

public class TelecoServerLog {
    private String username;
    private String name;
    private String email;
    private String groups;
    private String product;
    private String serial;
    private String action;
    private String note;
    private String appVersion;
    private String osVersion;

    /**
     * Arguments are stored as given, in declared order. All ten are Strings, so swapping two
     * compiles without error and silently puts values in the wrong fields.
     */
    public TelecoServerLog(String username,
                           String name,
                           String email,
                           String groups,
                           String product,
                           String serial,
                           String action,
                           String note,
                           String appVersion,
                           String osVersion) {

        this.username = username;
        this.name = name;
        this.email = email;
        this.groups = groups;
        this.product = product;
        this.serial = serial;
        this.action = action;
        this.note = note;
        this.appVersion = appVersion;
        this.osVersion = osVersion;
    }

    /**
     * Getters are ordered alphabetically, not in field order, and each returns the stored
     * reference unchanged.
     */
    public String getAction() {
        return action;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getEmail() {
        return email;
    }

    public String getGroups() {
        return groups;
    }

    public String getName() {
        return name;
    }

    public String getNote() {
        return note;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getProduct() {
        return product;
    }

    public String getSerial() {
        return serial;
    }

    public String getUsername() {
        return username;
    }
}
