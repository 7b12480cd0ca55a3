/*
 * Twelve int constants for drawable resources. Each is named after its own hexadecimal value, and
 * they run consecutively from drawable_7f020000 to drawable_7f02000b. The class is final and holds
 * only these static fields, so a reference by name always yields exactly the number the name
 * spells out.
 */
package telvezo.bigc.usbcamera;

public final class Drawable {
    public static final int drawable_7f020000 = 0x7f020000;
    public static final int drawable_7f020001 = 0x7f020001;
    public static final int drawable_7f020002 = 0x7f020002;
    public static final int drawable_7f020003 = 0x7f020003;
    public static final int drawable_7f020004 = 0x7f020004;
    public static final int drawable_7f020005 = 0x7f020005;
    public static final int drawable_7f020006 = 0x7f020006;
    public static final int drawable_7f020007 = 0x7f020007;
    public static final int drawable_7f020008 = 0x7f020008;
    public static final int drawable_7f020009 = 0x7f020009;
    public static final int drawable_7f02000a = 0x7f02000a;
    public static final int drawable_7f02000b = 0x7f02000b;
}
