/*
 * Gives each dimension resource a named int constant, grouped by prefix: compat button and
 * notification sizes, fast-scroll sizes, item-touch-helper drag and swipe limits, and notification
 * layout spacing. Each field is a static final int with a constant initializer, so the compiler
 * copies its value into every class that reads it, and changing a value here means recompiling
 * those classes too. Names are in alphabetical order, and the values rise with them.
 */
package app.res2;

/**
 * Dimension resource ids.
 */
public abstract class DimenRes {

  /**
   * Values 2131165271 to 2131165277 run consecutively through the seven compat_ constants.
   */
  public static final int compat_button_inset_horizontal_material = 2131165271;
    
  public static final int compat_button_inset_vertical_material = 2131165272;
    
  public static final int compat_button_padding_horizontal_material = 2131165273;
    
  public static final int compat_button_padding_vertical_material = 2131165274;
    
  public static final int compat_control_corner_material = 2131165275;
    
  public static final int compat_notification_large_icon_max_height = 2131165276;
    
  public static final int compat_notification_large_icon_max_width = 2131165277;
    
  /**
   * The three fastscroll_ values are consecutive, as are the three item_touch_helper_ values that
   * follow.
   */
  public static final int fastscroll_default_thickness = 2131165324;
    
  public static final int fastscroll_margin = 2131165325;
    
  public static final int fastscroll_minimum_range = 2131165326;
    
  public static final int item_touch_helper_max_drag_scroll_per_frame = 2131165334;
    
  public static final int item_touch_helper_swipe_escape_max_velocity = 2131165335;
    
  public static final int item_touch_helper_swipe_escape_velocity = 2131165336;
    
  /**
   * From here to the end of the class, the notification_ values rise by one per field.
   */
  public static final int notification_action_icon_size = 2131165398;
    
  public static final int notification_action_text_size = 2131165399;
    
  public static final int notification_big_circle_margin = 2131165400;
    
  public static final int notification_content_margin_start = 2131165401;
    
  public static final int notification_large_icon_height = 2131165402;
    
  public static final int notification_large_icon_width = 2131165403;
    
  public static final int notification_main_column_padding_top = 2131165404;
    
  public static final int notification_media_narrow_margin = 2131165405;
    
  public static final int notification_right_icon_size = 2131165406;
    
  public static final int notification_right_side_padding_top = 2131165407;
    
  public static final int notification_small_icon_background_padding = 2131165408;
    
  public static final int notification_small_icon_size_as_large = 2131165409;
    
  public static final int notification_subtext_size = 2131165410;
    
  public static final int notification_top_pad = 2131165411;
    
  public static final int notification_top_pad_large_text = 2131165412;
}
