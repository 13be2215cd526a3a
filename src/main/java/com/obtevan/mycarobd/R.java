package com.obtevan.mycarobd;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_bluetooth = 0x7f040000;
        public static int ic_tune = 0x7f040007;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f090001;

        private string() {}
    }

    public static final class style {
        public static int Theme_MyCarOBD = 0x7f0a0008;

        private style() {}
    }
}
