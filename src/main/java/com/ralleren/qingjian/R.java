package com.ralleren.qingjian;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2131034210;
        public static int splash_background = 2131034851;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131165332;
        public static int ic_launcher_bg_gradient = 2131165333;
        public static int ic_launcher_foreground = 2131165334;
        public static int splash = 2131165417;
        public static int widget_scroll_thumb = 2131165421;
    }

    public static final class id {
        private id() {}

        public static int tbgw = 2131231121;
        public static int tempty = 2131231122;
        public static int theadH = 2131231140;
        public static int tlist = 2131231145;
        public static int troot = 2131231158;
        public static int trowimg = 2131231159;
        public static int wbgw = 2131231172;
        public static int wempty = 2131231174;
        public static int wheadH = 2131231175;
        public static int wimg = 2131231176;
        public static int wlist = 2131231180;
        public static int wnext = 2131231181;
        public static int wprev = 2131231182;
        public static int wroot = 2131231185;
        public static int wrowimg = 2131231186;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
        public static int widget_image = 2131427440;
        public static int widget_today = 2131427441;
        public static int widget_today_row = 2131427442;
        public static int widget_week = 2131427443;
        public static int widget_week_row = 2131427444;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131689500;
        public static int custom_url_scheme = 2131689519;
        public static int package_name = 2131689629;
        public static int title_activity_main = 2131689642;
        public static int widget_need_sync = 2131689643;
        public static int widget_next_week = 2131689644;
        public static int widget_prev_week = 2131689645;
        public static int widget_today_desc = 2131689646;
        public static int widget_today_name = 2131689647;
        public static int widget_week_desc = 2131689648;
        public static int widget_week_name = 2131689649;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131755019;
        public static int AppTheme_NoActionBar = 2131755020;
        public static int AppTheme_NoActionBarLaunch = 2131755021;
    }

    public static final class xml {
        private xml() {}

        public static int config = 2131886080;
        public static int file_paths = 2131886082;
        public static int widget_today_info = 2131886083;
        public static int widget_week_info = 2131886084;
    }
}
