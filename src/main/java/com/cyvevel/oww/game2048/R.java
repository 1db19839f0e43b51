package com.cyvevel.oww.game2048;

public final class R {
	private R() { }

    public static final class color {
        private color() { }

        public static int watch_background = 0x7f020008;
    }

    public static final class drawable {
        private drawable() { }

        public static int ic_app = 0x7f040002;

        public static int ic_control_arrow = 0x7f040009;

        public static int ic_control_back = 0x7f04000a;

        public static int ic_control_drop = 0x7f04000b;

        public static int ic_control_help = 0x7f04000c;

        public static int ic_control_history = 0x7f04000d;

        public static int ic_control_pause = 0x7f04000e;

        public static int ic_control_play = 0x7f04000f;

        public static int ic_control_rotate = 0x7f040010;

        public static int ic_control_settings = 0x7f040011;

        public static int ic_document = 0x7f040012;

        public static int ic_folder = 0x7f040013;

        public static int ic_history = 0x7f040014;

        public static int ic_launcher = 0x7f040015;

        public static int ic_settings = 0x7f040016;
    }

    public static final class string {
        private string() { }

        public static int app_name = 0x7f080001;
    }

    public static final class style {
        private style() { }

        public static int Theme_WatchApp = 0x7f090008;
    }
}
