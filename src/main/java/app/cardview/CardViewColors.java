/*
 * Named integer constants for the four card view colors, so code can refer to each color by name
 * instead of by number.
 */
package app.cardview;

public abstract class CardViewColors {
    public static final int cardview_dark_background = 2131099691; //0x7F06002B
    public static final int cardview_light_background = 2131099692; //0x7F06002C
    public static final int cardview_shadow_end_color = 2131099693; //0x7F06002D
    public static final int cardview_shadow_start_color = 2131099694; //0x7F06002E
}
