package com.talnolin.app;

/**
 * 应用资源索引。
 */
public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int brand_ground = 0x7f020002;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_stat_reminder = 0x7f040006;
        public static int luvow_wordmark = 0x7f040007;
        public static int mascot_cat_sit = 0x7f040008;
        public static int mascot_cat_wave = 0x7f040009;
        public static int mascot_dog_lying = 0x7f04000a;
        public static int mascot_dog_sit = 0x7f04000b;
        public static int mascot_pair = 0x7f04000c;
        public static int mascot_cat_happy = 0x7f04000d;
    }

    public static final class style {
        private style() {}
        public static int Base_Theme_TalnoLin = 0x7f0a0000;
        public static int Theme_TalnoLin = 0x7f0a000b;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f0c0000;
    }
}
