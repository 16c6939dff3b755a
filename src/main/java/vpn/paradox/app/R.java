package vpn.paradox.app;

public final class R {
    private R() {}

    public static final class style {
        public static int NormalTheme = 2131492865;
        public static int LaunchTheme = 2131492864;

        private style() {}
    }
    public static final class drawable {
        public static int launch_background = 2131099656;
        public static int ic_paradox_status = 2131099654;
        public static int ic_qs_paradox = 2131099655;

        private drawable() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 2131361792;
        public static int ic_launcher_round = 2131361793;

        private mipmap() {}
    }
    public static final class xml {
        public static int network_security_config = 2131623937;

        private xml() {}
    }
}
