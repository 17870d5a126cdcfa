package com.priledor.mitobreathe;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int ic_launcher_background = 0x7f050043;

        public static int live_widget_badge_dark = 0x7f050044;

        public static int live_widget_badge_light = 0x7f050045;

        public static int live_widget_badge_text = 0x7f050046;

        public static int live_widget_bg_dark_bottom = 0x7f050047;

        public static int live_widget_bg_dark_top = 0x7f050048;

        public static int live_widget_bg_light_bottom = 0x7f050049;

        public static int live_widget_bg_light_top = 0x7f05004a;

        public static int live_widget_body_dark = 0x7f05004b;

        public static int live_widget_body_light = 0x7f05004c;

        public static int live_widget_dot_off_dark = 0x7f05004d;

        public static int live_widget_dot_off_light = 0x7f05004e;

        public static int live_widget_dot_on_dark = 0x7f05004f;

        public static int live_widget_dot_on_light = 0x7f050050;

        public static int live_widget_flame_number = 0x7f050051;

        public static int live_widget_nav_dark = 0x7f050052;

        public static int live_widget_nav_light = 0x7f050053;

        public static int live_widget_tile_active_end = 0x7f050054;

        public static int live_widget_tile_active_start = 0x7f050055;

        public static int live_widget_tile_dark = 0x7f050056;

        public static int live_widget_tile_icon_dark = 0x7f050057;

        public static int live_widget_tile_icon_light = 0x7f050058;

        public static int live_widget_tile_label_active = 0x7f050059;

        public static int live_widget_tile_label_dark = 0x7f05005a;

        public static int live_widget_tile_label_light = 0x7f05005b;

        public static int live_widget_tile_light = 0x7f05005c;

        public static int live_widget_tile_muted_active = 0x7f05005d;

        public static int live_widget_tile_muted_dark = 0x7f05005e;

        public static int live_widget_tile_muted_light = 0x7f05005f;

        public static int live_widget_tile_value_active = 0x7f050060;

        public static int live_widget_tile_value_dark = 0x7f050061;

        public static int live_widget_tile_value_light = 0x7f050062;

        public static int live_widget_title_dark = 0x7f050063;

        public static int live_widget_title_light = 0x7f050064;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int live_widget_badge_reserve = 0x7f060061;

        public static int live_widget_card_height = 0x7f060062;

        public static int live_widget_corner = 0x7f060063;

        public static int live_widget_mitik_height = 0x7f060064;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_background = 0x7f070075;

        public static int ic_launcher_foreground = 0x7f070076;

        public static int ic_live_widget_next_dark = 0x7f070077;

        public static int ic_live_widget_next_light = 0x7f070078;

        public static int ic_live_widget_prev_dark = 0x7f070079;

        public static int ic_live_widget_prev_light = 0x7f07007a;

        public static int ic_stat_mito_live = 0x7f07007b;

        public static int live_background_dark = 0x7f07007d;

        public static int live_background_light = 0x7f07007e;

        public static int live_flame = 0x7f07007f;

        public static int live_mitik_default = 0x7f070080;

        public static int live_mitik_morning = 0x7f070081;

        public static int live_mitik_point_down = 0x7f070082;

        public static int live_mitik_sleep = 0x7f070083;

        public static int live_widget_badge_dark = 0x7f070084;

        public static int live_widget_badge_light = 0x7f070085;

        public static int live_widget_bg_dark = 0x7f070086;

        public static int live_widget_bg_light = 0x7f070087;

        public static int live_widget_dot_off_dark = 0x7f070088;

        public static int live_widget_dot_off_light = 0x7f070089;

        public static int live_widget_dot_on_dark = 0x7f07008a;

        public static int live_widget_dot_on_light = 0x7f07008b;

        public static int live_widget_nav_dark = 0x7f07008c;

        public static int live_widget_nav_light = 0x7f07008d;

        public static int live_widget_tile_active = 0x7f07008e;

        public static int live_widget_tile_dark = 0x7f07008f;

        public static int live_widget_tile_light = 0x7f070090;

        public static int splash = 0x7f07009e;

        public static int widget_day = 0x7f0700a2;

        public static int widget_evening = 0x7f0700a3;

        public static int widget_flame_compact = 0x7f0700a4;

        public static int widget_flame_large = 0x7f0700a5;

        public static int widget_flame_small = 0x7f0700a6;

        public static int widget_morning = 0x7f0700a7;

        public static int widget_sleep = 0x7f0700a8;
    }

    public static final class id {
        private id() {
        }

        public static int live_background = 0x7f080073;

        public static int live_badge = 0x7f080074;

        public static int live_body = 0x7f080075;

        public static int live_card = 0x7f080076;

        public static int live_dot_0 = 0x7f080077;

        public static int live_dot_1 = 0x7f080078;

        public static int live_dot_2 = 0x7f080079;

        public static int live_dot_3 = 0x7f08007a;

        public static int live_flipper = 0x7f08007b;

        public static int live_mitik = 0x7f08007c;

        public static int live_mitik_tall = 0x7f08007d;

        public static int live_mitik_wide = 0x7f08007e;

        public static int live_nav = 0x7f08007f;

        public static int live_next = 0x7f080080;

        public static int live_prev = 0x7f080081;

        public static int live_streak = 0x7f080082;

        public static int live_streak_label = 0x7f080083;

        public static int live_text = 0x7f080084;

        public static int live_tile_0 = 0x7f080085;

        public static int live_tile_1 = 0x7f080086;

        public static int live_tile_2 = 0x7f080087;

        public static int live_tile_3 = 0x7f080088;

        public static int live_tile_icon_0 = 0x7f080089;

        public static int live_tile_icon_1 = 0x7f08008a;

        public static int live_tile_icon_2 = 0x7f08008b;

        public static int live_tile_icon_3 = 0x7f08008c;

        public static int live_tile_label_0 = 0x7f08008d;

        public static int live_tile_label_1 = 0x7f08008e;

        public static int live_tile_label_2 = 0x7f08008f;

        public static int live_tile_label_3 = 0x7f080090;

        public static int live_tile_value_0 = 0x7f080091;

        public static int live_tile_value_1 = 0x7f080092;

        public static int live_tile_value_2 = 0x7f080093;

        public static int live_tile_value_3 = 0x7f080094;

        public static int live_title = 0x7f080095;

        public static int widget_canvas = 0x7f0800ee;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 0x7f0b001c;

        public static int live_widget_card = 0x7f0b0021;

        public static int live_widget_compact_card = 0x7f0b0022;

        public static int live_widget_flipper = 0x7f0b0023;

        public static int live_widget_flipper_auto = 0x7f0b0024;

        public static int live_widget_nav_row = 0x7f0b0025;

        public static int live_widget_stats_card = 0x7f0b0026;

        public static int widget_canvas = 0x7f0b0033;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0c0000;

        public static int ic_launcher_foreground = 0x7f0c0001;

        public static int ic_launcher_round = 0x7f0c0002;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f0e001c;

        public static int custom_url_scheme = 0x7f0e0036;

        public static int default_notification_channel_id = 0x7f0e0037;

        public static int gcm_defaultSenderId = 0x7f0e0039;

        public static int google_api_key = 0x7f0e003a;

        public static int google_app_id = 0x7f0e003b;

        public static int google_crash_reporting_api_key = 0x7f0e003c;

        public static int google_storage_bucket = 0x7f0e003d;

        public static int package_name = 0x7f0e003f;

        public static int project_id = 0x7f0e0040;

        public static int title_activity_main = 0x7f0e0043;

        public static int wallpaper_caption = 0x7f0e0044;

        public static int widget_content_description = 0x7f0e0045;

        public static int widget_large_stats_description = 0x7f0e0046;

        public static int widget_medium_overview_description = 0x7f0e0047;

        public static int widget_small_day_description = 0x7f0e0048;

        public static int widget_small_goal_description = 0x7f0e0049;

        public static int widget_small_streak_description = 0x7f0e004a;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 0x7f0f0005;

        public static int AppTheme_NoActionBar = 0x7f0f0006;

        public static int AppTheme_NoActionBarLaunch = 0x7f0f0007;
    }

    public static final class xml {
        private xml() {
        }

        public static int config = 0x7f110000;

        public static int file_paths = 0x7f110001;

        public static int widget_large_stats_info = 0x7f110002;

        public static int widget_medium_overview_info = 0x7f110003;

        public static int widget_small_day_info = 0x7f110004;

        public static int widget_small_goal_info = 0x7f110005;

        public static int widget_small_streak_info = 0x7f110006;
    }
}
