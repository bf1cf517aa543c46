package androidx.coordinatorlayout;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static int coordinatorLayoutStyle = 2130903344;
        public static int keylines = 2130903616;
        public static int layout_anchor = 2130903628;
        public static int layout_anchorGravity = 2130903629;
        public static int layout_behavior = 2130903630;
        public static int layout_dodgeInsetEdges = 2130903675;
        public static int layout_insetEdge = 2130903684;
        public static int layout_keyline = 2130903685;
        public static int statusBarBackground = 2130903985;
    }

    public static final class id {
        private id() {}

        public static int bottom = 2131230806;
        public static int end = 2131230872;
        public static int left = 2131230924;
        public static int none = 2131231000;
        public static int right = 2131231045;
        public static int start = 2131231097;
        public static int top = 2131231147;
    }

    public static final class style {
        private style() {}

        public static int Widget_Support_CoordinatorLayout = 2131756135;
    }

    public static final class styleable {
        private styleable() {}

        public static int[] CoordinatorLayout = new int[] {
            2130903616,
            2130903985
        };
        public static int CoordinatorLayout_keylines = 0;
        public static int CoordinatorLayout_statusBarBackground = 1;
        public static int[] CoordinatorLayout_Layout = new int[] {
            16842931,
            2130903628,
            2130903629,
            2130903630,
            2130903675,
            2130903684,
            2130903685
        };
        public static int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static int CoordinatorLayout_Layout_layout_anchor = 1;
        public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static int CoordinatorLayout_Layout_layout_behavior = 3;
        public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static int CoordinatorLayout_Layout_layout_keyline = 6;
    }
}
