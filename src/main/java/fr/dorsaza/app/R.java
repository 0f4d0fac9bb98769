package fr.dorsaza.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground = 2131034118;
        public static int ic_stat_ban = 2131034119;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131296256;
    }

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2130903044;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131361793;
    }

    public static final class style {
        private style() {}

        public static int Theme_DorsaZa = 2131427338;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 2131558400;
    }
}
