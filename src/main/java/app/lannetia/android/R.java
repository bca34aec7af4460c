package app.lannetia.android;

public final class R {
    private R() {}

    public static final class color {
        public static int bg = 0x7f050021;
        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0d001c;
        private string() {}
    }

    public static final class style {
        public static int Theme_Lannetia = 0x7f0e00f4;
        private style() {}
    }

    public static final class xml {
        public static int device_admin = 0x7f100000;
        public static int file_paths = 0x7f100001;
        public static int network_security = 0x7f100002;
        private xml() {}
    }
}
