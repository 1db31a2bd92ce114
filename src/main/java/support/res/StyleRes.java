/*
 * Integer constants, one per style name, used in place of generated style ids; each must equal the
 * id in the built app's resource table.
 */
package support.res;

/**
 * Abstract, so it is used only through its static constants.
 */
public abstract class StyleRes {
    public static final int TextAppearance_Compat_Notification = 2131820827;
    public static final int TextAppearance_Compat_Notification_Info = 2131820828;
    public static final int TextAppearance_Compat_Notification_Line2 = 2131820830;
    public static final int TextAppearance_Compat_Notification_Time = 2131820833;
    public static final int TextAppearance_Compat_Notification_Title = 2131820835;
    public static final int Widget_Compat_NotificationActionContainer = 2131821006;
    public static final int Widget_Compat_NotificationActionText = 2131821007;
    public static final int Widget_Support_CoordinatorLayout = 2131821054;

}
