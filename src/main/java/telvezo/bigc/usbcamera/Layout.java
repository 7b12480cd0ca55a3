/*
 * Fifteen int constants for layout resources. Each is named after its own hexadecimal value, and
 * they run consecutively from layout_7f030000 to layout_7f03000e. The class is final and has only
 * these static fields. A name always equals the value it spells out, so changing a value without
 * its name, or the reverse, breaks that pairing for every user of the constant.
 */
package telvezo.bigc.usbcamera;

public final class Layout {
    public static final int layout_7f030000 = 0x7f030000;
    public static final int layout_7f030001 = 0x7f030001;
    public static final int layout_7f030002 = 0x7f030002;
    public static final int layout_7f030003 = 0x7f030003;
    public static final int layout_7f030004 = 0x7f030004;
    public static final int layout_7f030005 = 0x7f030005;
    public static final int layout_7f030006 = 0x7f030006;
    public static final int layout_7f030007 = 0x7f030007;
    public static final int layout_7f030008 = 0x7f030008;
    public static final int layout_7f030009 = 0x7f030009;
    public static final int layout_7f03000a = 0x7f03000a;
    public static final int layout_7f03000b = 0x7f03000b;
    public static final int layout_7f03000c = 0x7f03000c;
    public static final int layout_7f03000d = 0x7f03000d;
    public static final int layout_7f03000e = 0x7f03000e;
}
