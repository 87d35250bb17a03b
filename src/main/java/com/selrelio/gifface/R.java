package com.selrelio.gifface;

public final class R {

    public static final class attr {
        public static final int centered = 2130771969;
        public static final int fillColor = 2130771970;
        public static final int isDynamic = 2130771968;
        public static final int pageColor = 2130771971;
        public static final int pstsDividerColor = 2130771979;
        public static final int pstsDividerPadding = 2130771982;
        public static final int pstsIndicatorColor = 2130771977;
        public static final int pstsIndicatorHeight = 2130771980;
        public static final int pstsScrollOffset = 2130771984;
        public static final int pstsShouldExpand = 2130771986;
        public static final int pstsTabBackground = 2130771985;
        public static final int pstsTabPaddingLeftRight = 2130771983;
        public static final int pstsTextAllCaps = 2130771987;
        public static final int pstsUnderlineColor = 2130771978;
        public static final int pstsUnderlineHeight = 2130771981;
        public static final int radius = 2130771972;
        public static final int snap = 2130771973;
        public static final int strokeColor = 2130771974;
        public static final int strokeWidth = 2130771975;
        public static final int vpiCirclePageIndicatorStyle;

        static {
            vpiCirclePageIndicatorStyle = 2130771976;
        }
    }

    public static final class bool {
        public static final int default_circle_indicator_centered;
        public static final int default_circle_indicator_snap;

        static {
            default_circle_indicator_centered = 2131165184;
            default_circle_indicator_snap = 2131165185;
        }
    }

    public static final class color {
        public static final int background_tab_pressed = 2131099648;
        public static final int default_circle_indicator_fill_color;
        public static final int default_circle_indicator_page_color;
        public static final int default_circle_indicator_stroke_color;
        public static final int indicator_color = 2131099649;

        static {
            default_circle_indicator_fill_color = 2131099650;
            default_circle_indicator_page_color = 2131099651;
            default_circle_indicator_stroke_color = 2131099652;
        }
    }

    public static final class dimen {
        public static final int default_circle_indicator_radius;
        public static final int default_circle_indicator_stroke_width;

        static {
            default_circle_indicator_radius = 2131296256;
            default_circle_indicator_stroke_width = 2131296257;
        }
    }

    public static final class drawable {
        public static final int background_tab;
        public static final int emoji_bg = 2130837810;
        public static final int emoji_ime_bg = 2130837811;
        public static final int f_static_000 = 2130837816;
        public static final int f_static_001 = 2130837817;
        public static final int f_static_002 = 2130837818;
        public static final int f_static_003 = 2130837819;
        public static final int f_static_005 = 2130837821;
        public static final int f_static_009 = 2130837825;
        public static final int f_static_011 = 2130837827;
        public static final int f_static_013 = 2130837829;
        public static final int f_static_019 = 2130837835;
        public static final int f_static_020 = 2130837836;
        public static final int f_static_024 = 2130837837;
        public static final int f_static_025 = 2130837838;
        public static final int f_static_034 = 2130837839;
        public static final int f_static_035 = 2130837840;
        public static final int f_static_045 = 2130837841;
        public static final int f_static_052 = 2130837842;
        public static final int f_static_054 = 2130837843;
        public static final int f_static_061 = 2130837844;
        public static final int f_static_068 = 2130837845;
        public static final int f_static_094 = 2130837847;
        public static final int ic_emoji_people_light;
        public static final int ic_emoji_people_light_activated = 2130837892;
        public static final int ic_emoji_people_light_normal = 2130837893;
        public static final int ic_emoji_recent_light;
        public static final int ic_emoji_recent_light_activated = 2130837895;
        public static final int ic_emoji_recent_light_normal = 2130837896;
        public static final int ic_no_emoji_history_light = 2130837902;
        public static final int sym_keyboard_delete_holo = 2130838319;
        public static final int tab_btn_bg_pressed = 2130838337;

        static {
            background_tab = 2130837643;
            ic_emoji_people_light = 2130837891;
            ic_emoji_recent_light = 2130837894;
        }
    }

    public static final class id {
        public static final int back_space;
        public static final int child_pager;
        public static final int grid;
        public static final int imageView = 2131362315;
        public static final int no_recent;
        public static final int parent_pager;
        public static final int tabs;

        static {
            back_space = 2131362319;
            child_pager = 2131362640;
            grid = 2131362316;
            no_recent = 2131362641;
            parent_pager = 2131362317;
            tabs = 2131362318;
        }
    }

    public static final class integer {
        public static final int default_circle_indicator_orientation;

        static {
            default_circle_indicator_orientation = 2131230720;
        }
    }

    public static final class layout {
        public static final int emoji_cell;
        public static final int emoji_grid;
        public static final int emoji_keyboard;
        public static final int tab_emoji_qq;
        public static final int tab_emoji_recent;

        static {
            emoji_cell = 2130903141;
            emoji_grid = 2130903142;
            emoji_keyboard = 2130903143;
            tab_emoji_qq = 2130903232;
            tab_emoji_recent = 2130903233;
        }
    }

    public static final class styleable {
        public static final int CirclePageIndicator_android_background;
        public static final int CirclePageIndicator_android_orientation;
        public static final int CirclePageIndicator_centered;
        public static final int CirclePageIndicator_fillColor;
        public static final int CirclePageIndicator_pageColor;
        public static final int CirclePageIndicator_radius;
        public static final int CirclePageIndicator_snap;
        public static final int CirclePageIndicator_strokeColor;
        public static final int CirclePageIndicator_strokeWidth;
        public static final int Emojicon_isDynamic;
        public static final int PagerSlidingTabStrip_pstsDividerColor;
        public static final int PagerSlidingTabStrip_pstsDividerPadding;
        public static final int PagerSlidingTabStrip_pstsIndicatorColor;
        public static final int PagerSlidingTabStrip_pstsIndicatorHeight;
        public static final int PagerSlidingTabStrip_pstsScrollOffset;
        public static final int PagerSlidingTabStrip_pstsShouldExpand;
        public static final int PagerSlidingTabStrip_pstsTabBackground;
        public static final int PagerSlidingTabStrip_pstsTabPaddingLeftRight;
        public static final int PagerSlidingTabStrip_pstsTextAllCaps;
        public static final int PagerSlidingTabStrip_pstsUnderlineColor;
        public static final int PagerSlidingTabStrip_pstsUnderlineHeight;
        public static final int[] CirclePageIndicator = {16842948, 16842964, 2130771969, 2130771970, 2130771971, 2130771972, 2130771973, 2130771974, 2130771975};
        public static final int[] Emojicon = {2130771968};
        public static final int[] PagerSlidingTabStrip = {2130771977, 2130771978, 2130771979, 2130771980, 2130771981, 2130771982, 2130771983, 2130771984, 2130771985, 2130771986, 2130771987};

        static {
            CirclePageIndicator_centered = 2;
            CirclePageIndicator_fillColor = 3;
            CirclePageIndicator_pageColor = 4;
            CirclePageIndicator_radius = 5;
            CirclePageIndicator_snap = 6;
            CirclePageIndicator_strokeColor = 7;
            CirclePageIndicator_strokeWidth = 8;
            CirclePageIndicator_android_orientation = 0;
            CirclePageIndicator_android_background = 1;
            Emojicon_isDynamic = 0;
            PagerSlidingTabStrip_pstsIndicatorColor = 0;
            PagerSlidingTabStrip_pstsUnderlineColor = 1;
            PagerSlidingTabStrip_pstsDividerColor = 2;
            PagerSlidingTabStrip_pstsIndicatorHeight = 3;
            PagerSlidingTabStrip_pstsUnderlineHeight = 4;
            PagerSlidingTabStrip_pstsDividerPadding = 5;
            PagerSlidingTabStrip_pstsTabPaddingLeftRight = 6;
            PagerSlidingTabStrip_pstsScrollOffset = 7;
            PagerSlidingTabStrip_pstsTabBackground = 8;
            PagerSlidingTabStrip_pstsShouldExpand = 9;
            PagerSlidingTabStrip_pstsTextAllCaps = 10;
        }
    }
}
