/*
 * Provides static pass-throughs that call the same-named Drawable methods directly, plus helpers
 * for DrawableWrapper. unwrapDrawable returns the inner drawable of a wrapper, and wrap returns
 * its argument unchanged.
 */
package support.drawable;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

public abstract class DrawableHelper {
    public static int getLayoutDirection(Drawable drawable){
        return drawable.getLayoutDirection();
    }

    public static boolean setLayoutDirection(Drawable drawable, int layoutDirection){
        return drawable.setLayoutDirection(layoutDirection);
    }

    public static void jumpToCurrentState(Drawable drawable){
        drawable.jumpToCurrentState();
    }

    public static boolean isAutoMirrored(Drawable drawable){
        return drawable.isAutoMirrored();
    }

    public static void setAutoMirrored(Drawable drawable, boolean mirrored){
        drawable.setAutoMirrored(mirrored);
    }

    public static void setTint(Drawable drawable, int tintColor){
        drawable.setTint(tintColor);
    }

    public  static void setTintList(Drawable drawable, ColorStateList tint){
        drawable.setTintList(tint);
    }
    public static void setTintMode(Drawable drawable, PorterDuff.Mode tintMode){
        drawable.setTintMode(tintMode);
    }

    public static void setHotspot(Drawable drawable, float x, float y) {
        drawable.setHotspot(x, y);
    }

    public static void setHotspotBounds(Drawable drawable, int left, int top, int right, int bottom) {
        drawable.setHotspotBounds(left, top, right, bottom);
    }

    public static void clearColorFilter(Drawable drawable){
        drawable.clearColorFilter();
    }

    /**
     * Unwraps a single level only. A wrapper whose inner drawable is itself a wrapper comes back
     * still wrapped, and non-wrappers are returned as given.
     */
    public static Drawable unwrapDrawable(Drawable drawable) {
        if (drawable instanceof DrawableWrapper) {
            DrawableWrapper wrapper = (DrawableWrapper)drawable;
            return wrapper.getWrappedDrawable();
        } else {
            return drawable;
        }
    }

    /**
     * No wrapper is created; the same instance is returned, so tinting through this class changes
     * the original drawable.
     */
    public static Drawable wrap(Drawable drawable) {
        return drawable;
    }

}
