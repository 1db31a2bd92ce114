/*
 * Named integer constants for four card view styles: one base style plus default, dark and light.
 */
package app.cardview;

public abstract class CardViewStyles {
    public static final int Base_CardView = 2131820560; //0x7F110010
    public static final int CardView = 2131820744; //0x7F1100C8
    public static final int CardView_Dark = 2131820745; //0x7F1100C9
    public static final int CardView_Light = 2131820746; //0x7F1100CA
}
