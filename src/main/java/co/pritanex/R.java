package co.pritanex;

public final class R {

    public static final class style {
        public static final int AppBaseTheme = 2131492868;
        public static final int AppTheme = 2131492998;
    }

    public static final class string {
        public static final int app_name = 2131230801;
    }

    public static final class mipmap {
        public static final int ic_launcher = 2130903041;
        public static final int ic_launcher_round = 2130903042;
    }

    public static final class drawable {
        public static final int ic_launcher = 2130837630;
    }

    public static final class color {
        public static final int colorAccent = 2131623970;
        public static final int colorPrimary = 2131623971;
        public static final int colorPrimaryDark = 2131623972;
    }
}
