package com.evranor.app;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 2131034221;

        private color() {}
    }

    public static final class drawable {
        public static int bg_noti_card = 2131165306;
        public static int bg_noti_pill = 2131165307;
        public static int ic_chevron_down = 2131165351;
        public static int ic_launcher_background = 2131165357;
        public static int ic_launcher_foreground = 2131165358;
        public static int ic_mango_noti = 2131165362;
        public static int splash = 2131165443;

        private drawable() {}
    }

    public static final class id {
        public static int noti_chevron = 2131231060;
        public static int noti_claim_btn = 2131231061;
        public static int noti_expanded_root = 2131231062;
        public static int noti_icon = 2131231063;
        public static int noti_root_layout = 2131231064;
        public static int noti_step_count = 2131231065;
        public static int noti_sub_text = 2131231066;
        public static int noti_unclaimed_badge = 2131231067;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427358;
        public static int notification_mango_step = 2131427435;
        public static int notification_mango_step_expanded = 2131427436;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558401;
        public static int ic_launcher_foreground = 2131558402;
        public static int ic_launcher_round = 2131558403;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int custom_url_scheme = 2131689536;
        public static int package_name = 2131689653;
        public static int title_activity_main = 2131689666;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131755019;
        public static int AppTheme_NoActionBar = 2131755020;
        public static int AppTheme_NoActionBarLaunch = 2131755021;

        private style() {}
    }

    public static final class xml {
        public static int config = 2131886080;
        public static int file_paths = 2131886081;
        public static int network_security_config = 2131886087;

        private xml() {}
    }
}
