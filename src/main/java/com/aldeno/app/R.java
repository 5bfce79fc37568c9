package com.aldeno.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 0x7f07005f;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0d0005;
        public static int AppTheme_NoActionBarLaunch = 0x7f0d0007;
    }

    public static final class xml {
        private xml() {}
        public static int config = 0x7f0f0000;
        public static int network_security_config = 0x7f0f0001;
    }
}
