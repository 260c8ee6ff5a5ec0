package com.dorbefen.locationmanager.settings;

/**
 * Describes one persisted setting of SettingsManager.
 */
public class PreferenceSpec {
    public String key;
    /** 0 string, 1 int, 2 float, 3 boolean, 4 long, 5 JSON object, 6 JSON array */
    public int type;
    /**
     * Typed Object, so one spec class can carry a default of any of the seven types.
     */
    public Object defaultValue;
    public Object minValue;
    public String setterName;
    public boolean persist;
    public boolean readOnly;
}
