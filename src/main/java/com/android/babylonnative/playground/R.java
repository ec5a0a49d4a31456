package com.android.babylonnative.playground;

public final class R {
    private R() {
    }

    public static final class color {
        public static int armageddon_icon_background = 0x7f05001a;
        private color() { }
    }

    public static final class drawable {
        public static int armageddon_icon_foreground = 0x7f07005a;
        public static int armageddon_wordmark = 0x7f07005b;
        private drawable() { }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0b0000;
        public static int ic_launcher_round = 0x7f0b0001;
        private mipmap() { }
    }

    public static final class string {
        public static int playground_activity = 0x7f0d0034;
        private string() { }
    }

    public static final class xml {
        public static int network_security_config = 0x7f100000;
        private xml() { }
    }
}
