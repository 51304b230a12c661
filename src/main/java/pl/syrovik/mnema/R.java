package pl.syrovik.mnema;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
    }

    public static final class color {
        private color() {}
        public static int kolor_marki = 0x7f050035;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d001c;
        public static int launch_url = 0x7f0d0025;
        public static int asset_statements = 0x7f0d001d;
    }
}
