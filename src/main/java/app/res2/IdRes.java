/*
 * Gives each view id resource a named int constant, listed in alphabetical order with values that
 * rise with the names and are all distinct. As static final ints with constant initializers, the
 * values are copied at compile time into any class that reads them, so a change here needs those
 * classes recompiled. The class is abstract and declares only constants.
 */
package app.res2;

/**
 * View id resource ids.
 */
public abstract class IdRes {

  public static final int action_container = 2131296303;
    
  /**
   * action_divider and action_image are consecutive, as are action_text and actions.
   */
  public static final int action_divider = 2131296305;
    
  public static final int action_image = 2131296306;
    
  public static final int action_text = 2131296312;
    
  public static final int actions = 2131296313;
    
  public static final int async = 2131296328;
    
  public static final int blocking = 2131296332;
    
  public static final int bottom = 2131296333;
    
  public static final int chronometer = 2131296358;
    
  public static final int end = 2131296398;
    
  public static final int forever = 2131296410;
    
  public static final int icon = 2131296415;
    
  public static final int icon_group = 2131296417;
    
  public static final int info = 2131296430;
    
  public static final int italic = 2131296431;
    
  public static final int item_touch_helper_previous_elevation = 2131296432;
    
  public static final int left = 2131296450;
    
  public static final int line1 = 2131296451;
    
  public static final int line3 = 2131296452;
    
  /**
   * none through notification_main_column_container hold five consecutive values.
   */
  public static final int none = 2131296890;
    
  public static final int normal = 2131296891;
    
  public static final int notification_background = 2131296892;
    
  public static final int notification_main_column = 2131296893;
    
  public static final int notification_main_column_container = 2131296894;
    
  public static final int right = 2131296932;
    
  public static final int right_icon = 2131296933;
    
  public static final int right_side = 2131296934;
    
  public static final int start = 2131296980;
    
  public static final int tag_transition_group = 2131296991;
    
  public static final int tag_unhandled_key_event_manager = 2131296992;
    
  /**
   * The three tag_ constants, text and text2 take five consecutive values.
   */
  public static final int tag_unhandled_key_listeners = 2131296993;
    
  public static final int text = 2131296994;
    
  public static final int text2 = 2131296995;
    
  public static final int time = 2131297003;
    
  public static final int title = 2131297004;
    
  public static final int top = 2131297007;
}
