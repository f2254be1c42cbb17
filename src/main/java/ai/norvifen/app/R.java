package ai.norvifen.app;

public final class R {
    private R() {}

    public static final class color {
        public static int bar = 0x7f050021;
        private color() {}
    }

    public static final class drawable {
        public static int splash = 0x7f07006b;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0d001d;
        public static int asset_statements = 0x7f0d001e;
        public static int launcher_name = 0x7f0d002a;
        public static int shortcut_chat = 0x7f0d0034;
        public static int shortcut_gallery = 0x7f0d0035;
        public static int shortcut_image = 0x7f0d0036;
        public static int shortcut_video = 0x7f0d0037;
        private string() {}
    }

    public static final class xml {
        public static int filepaths = 0x7f100000;
        public static int shortcuts = 0x7f100002;
        private xml() {}
    }
}
