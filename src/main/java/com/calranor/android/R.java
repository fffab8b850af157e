package com.calranor.android;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_background = 0x7f040001;
        public static int ic_foreground = 0x7f040002;
        public static int tv_banner = 0x7f04000f;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0a0000;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0c0000;

        private xml() {}
    }
}
