package com.ixsatia.vpn.standalone;

public final class R {

    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_qs_ixsatia_v11 = 0x7f040006;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f080001;
    }
}
