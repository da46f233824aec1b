package io.welsalin.skolekunnskap;

/**
 * Resource IDs for Skolekunnskap.
 */
public final class R {

    private R() {}

    public static final class string {
        private string() {}

        // App name
        public static int app_name = 0x7f040000;
    }

    public static final class color {
        private color() {}

        // Custom colors
        public static int icon_background = 0x7f010001;
        public static int header = 0x7f010000;
    }

    public static final class drawable {
        private drawable() {}

        // Launcher icons
        public static int ic_launcher_foreground = 0x7f020000;
        public static int ic_launcher_monochrome = 0x7f020001;
    }

    public static final class mipmap {
        private mipmap() {}

        // Launcher icon
        public static int ic_launcher = 0x7f030000;
    }

    public static final class style {
        private style() {}

        // Theme
        public static int Theme_Skolekunnskap = 0x7f050000;
    }
}
