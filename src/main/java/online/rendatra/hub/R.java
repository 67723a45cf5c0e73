package online.rendatra.hub;

public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name = 0x7f0e0001;
        public static int nav_blog = 0x7f0e004c;
        public static int nav_settings = 0x7f0e004d;
        public static int nav_todo = 0x7f0e004e;
        public static int quick_memo_tile_label = 0x7f0e0051;
        public static int share_to_hub = 0x7f0e0055;
        public static int share_to_memos = 0x7f0e0056;
        public static int widget_description = 0x7f0e0060;

        private string() {
        }
    }

    public static final class color {
        public static int accent = 0x7f050000;
        public static int background_light = 0x7f050003;
        public static int ic_launcher_background = 0x7f05002e;
        public static int primary = 0x7f050031;
        public static int primary_dark = 0x7f050032;
        public static int surface_light = 0x7f050033;
        public static int text_primary = 0x7f050034;
        public static int text_secondary = 0x7f050035;

        private color() {
        }
    }

    public static final class xml {
        public static int file_paths = 0x7f110000;
        public static int todo_widget_info = 0x7f110001;

        private xml() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;

        private mipmap() {
        }
    }

    public static final class style {
        public static int Theme_LiukoushuiHub = 0x7f0f002a;
        public static int Theme_LiukoushuiHub_Translucent = 0x7f0f002b;

        private style() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f070026;
        public static int ic_quick_memo = 0x7f070027;

        private drawable() {
        }
    }
}
