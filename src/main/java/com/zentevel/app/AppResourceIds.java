/*
 * Groups fixed integer resource identifiers into nested holder classes, one per resource kind:
 * animation, array, drawable, layout and string.
 */
package com.zentevel.app;

public final class AppResourceIds {
    public static final class AnimIds {
        /**
         * Compile-time constants like these are copied into the classes that use them, so a
         * changed value needs those classes recompiled.
         */
        public static final int firstAnimId = 0x7f010000;
    }

    public static final class ArrayIds {
        public static final int firstArrayId = 0x7f020000;
        public static final int secondArrayId = 0x7f020001;
    }

    public static final class DrawableIds {
        public static final int firstDrawableId = 0x7f030000;
        public static final int secondDrawableId = 0x7f030001;
        public static final int thirdDrawableId = 0x7f030002;
    }

    public static final class LayoutIds {
        public static final int firstLayoutId = 0x7f040000;
    }

    public static final class StringIds {
        public static final int firstStringId = 0x7f050000;
    }
}
