/*
 * Static pass-throughs that forward scroll limits, and a source view with a virtual descendant id,
 * straight to an AccessibilityRecord; the class keeps no state and, being abstract, is not
 * instantiated.
 */
package device.compat;

import android.view.View;
import android.view.accessibility.AccessibilityRecord;

/** Helper for accessing features in {@link android.view.accessibility.AccessibilityRecord}. */
public abstract class AccessibilityRecordHelper {

    public static void setMaxScrollY(AccessibilityRecord info, int maxScrollY) {
        info.setMaxScrollY(maxScrollY);
    }

    public static void setMaxScrollX(AccessibilityRecord info, int maxScrollX) {
        info.setMaxScrollX(maxScrollX);
    }

    public static void setSource(AccessibilityRecord info, View root, int virtualDescendantId) {
        info.setSource(root, virtualDescendantId);
    }
}
