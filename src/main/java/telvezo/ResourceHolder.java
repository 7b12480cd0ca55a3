/*
 * Collects resource identifiers: four shared holder instances (Id, Layout, Drawable, Strings) and
 * nested classes of int constants grouped by kind. Each constant is named after its own hex value,
 * so name and value always agree. The fields are compile-time constants, so code that reads them
 * gets the values inlined.
 */
package telvezo;

import telvezo.bigc.usbcamera.Drawable;
import telvezo.bigc.usbcamera.Id;
import telvezo.bigc.usbcamera.Layout;
import telvezo.bigc.usbcamera.res.Strings;

public final class ResourceHolder {
    /**
     * Created once when the class initialises; every user shares these same four instances.
     */
    public static final Id id = new Id();
    public static final Layout layout = new Layout();
    public static final Drawable drawable = new Drawable();
    public static final Strings string = new Strings();

    public static final class Anim {
        public static final int anim_7f040000 = 0x7f040000;
        public static final int anim_7f040001 = 0x7f040001;
        public static final int anim_7f040002 = 0x7f040002;
    }
    /**
     * Declares no constants and exists only as an empty group.
     */
    public static final class Attr {
    }
    public static final class Bool {
        public static final int bool_7f050000 = 0x7f050000;
        public static final int bool_7f050001 = 0x7f050001;
    }
    public static final class Color {
        public static final int color_7f070000 = 0x7f070000;
        public static final int color_7f070001 = 0x7f070001;
        public static final int color_7f070002 = 0x7f070002;
        public static final int color_7f070003 = 0x7f070003;
        public static final int color_7f070004 = 0x7f070004;
        public static final int color_7f070005 = 0x7f070005;
        public static final int color_7f070006 = 0x7f070006;
    }
    public static final class Dimen {
        public static final int dimen_7f080000 = 0x7f080000;
        public static final int dimen_7f080001 = 0x7f080001;
        public static final int dimen_7f080002 = 0x7f080002;
        public static final int dimen_7f080003 = 0x7f080003;
        public static final int dimen_7f080004 = 0x7f080004;
    }
    public static final class Menu {
        public static final int menu_7f0a0000 = 0x7f0a0000;
    }
}
