package com.mellabex.thermal;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_analysis = 0x7F040000;
        public static int ic_back_arrow = 0x7F040001;
        public static int ic_camera = 0x7F040008;
        public static int ic_ffc = 0x7F040009;
        public static int ic_gallery = 0x7F04000A;
        public static int ic_launcher = 0x7F04000B;
        public static int ic_palette = 0x7F04000C;
        public static int ic_pip = 0x7F04000D;
        public static int ic_record = 0x7F04000E;
        public static int ic_settings = 0x7F04000F;
        public static int ic_target = 0x7F040010;
        public static int ic_zoom = 0x7F040011;
    }

    public static final class xml {
        private xml() {}

        public static int device_filter = 0x7F0B0000;
    }
}
