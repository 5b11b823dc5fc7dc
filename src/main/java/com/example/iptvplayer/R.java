package com.example.iptvplayer;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131034200;
        public static int ic_launcher_foreground = 2131034201;
        public static int ic_launcher_monochrome = 2131034202;
        public static int tv_banner = 2131034216;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131361792;
        public static int ic_launcher_round = 2131361793;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131492865;

        private string() {
        }
    }
}
