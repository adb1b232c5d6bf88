package com.unity3d.player.QCSDK;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static final int qq_app_id = 0x7f0d0058;
        public static final int douyin_client_key = 0x7f0d0021;
    }

    public static final class xml {
        private xml() {}
        public static final int file_paths = 0x7f100000;
        public static final int network_security_config_unity = 0x7f100001;
    }
}
