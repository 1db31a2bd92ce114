package support.drawable;

import android.graphics.drawable.Drawable;

/**
 * Implemented by drawables that delegate to another drawable; unwrapDrawable reads through it.
 */
public interface DrawableWrapper {
    /**
     * Sets the wrapped drawable.
     *
     * @param drawable The wrapped drawable.
     */
     void setWrappedDrawable(Drawable drawable);

    /**
     * Returns the wrapped drawable.
     */
    Drawable getWrappedDrawable();
}
