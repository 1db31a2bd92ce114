/*
 * Integer constants, one per attribute name, for code that refers to attributes by numeric id. The
 * values are fixed at compile time, so each must equal the id in the built app's resource table or
 * lookups resolve to a different attribute.
 */
package support.res;

/**
 * Declared abstract so it only holds static constants and is never instantiated.
 */
public abstract class AttrRes {
    public static final int alpha = 2130968615;
    public static final int coordinatorLayoutStyle = 2130968735;
    public static final int font = 2130968793;
    public static final int fontProviderAuthority = 2130968795;
    public static final int fontProviderCerts = 2130968796;
    public static final int fontProviderFetchStrategy = 2130968797;
    public static final int fontProviderFetchTimeout = 2130968798;
    public static final int fontProviderPackage = 2130968799;
    public static final int fontProviderQuery = 2130968800;
    public static final int fontStyle = 2130968801;
    public static final int fontVariationSettings = 2130968802;
    public static final int fontWeight = 2130968803;
    public static final int keylines = 2130968847;
    public static final int layout_anchor = 2130968852;
    public static final int layout_anchorGravity = 2130968853;
    public static final int layout_behavior = 2130968854;
    public static final int layout_dodgeInsetEdges = 2130968857;
    public static final int layout_insetEdge = 2130968858;
    public static final int layout_keyline = 2130968859;
    public static final int statusBarBackground = 2130968956;
    public static final int ttcIndex = 2130969055;
}
