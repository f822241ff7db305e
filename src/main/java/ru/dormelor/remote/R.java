package ru.dormelor.remote;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int accent = 0x7f050019;
        public static int bg = 0x7f050022;
        public static int muted = 0x7f0502ef;
        public static int text = 0x7f050306;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 0x7f070092;
        public static int ic_stat_notify = 0x7f07009b;
        public static int bg_button = 0x7f070079;
        public static int bg_input = 0x7f07007a;
        public static int tv_banner = 0x7f0700e8;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
    }

    public static final class id {
        private id() {}
        public static int progress = 0x7f080162;
        public static int webPlayer = 0x7f0801ef;
        public static int updateBanner = 0x7f0801e2;
        public static int updateText = 0x7f0801e4;
        public static int updateButton = 0x7f0801e3;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
        public static int activity_player = 0x7f0b001d;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0f001c;
    }

    public static final class style {
        private style() {}
        public static int Theme_DormeLorRemote = 0x7f100227;
        public static int Theme_DormeLorRemote_Fullscreen = 0x7f100228;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f120001;
        public static int file_paths = 0x7f120000;
    }
}
