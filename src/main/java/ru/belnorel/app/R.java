package ru.belnorel.app;

public final class R {
    private R() {}

    public static final class color {
        public static int splash_bg = 0x7f06005b;
        public static int vive_bg = 0x7f060064;
        public static int vive_primary = 0x7f060066;
        public static int vive_text = 0x7f060067;
        public static int vive_muted = 0x7f060065;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f08006f;
        public static int ic_stat_notify = 0x7f080070;
        public static int splash_background = 0x7f08007e;
        public static int feed_post_card_bg = 0x7f08006a;
        public static int ic_vive_update_logo = 0x7f080071;
        public static int update_btn_primary = 0x7f080082;
        public static int update_btn_secondary = 0x7f080083;
        public static int update_dialog_bg = 0x7f080084;
        public static int update_icon_circle = 0x7f080085;
        public static int update_version_badge_bg = 0x7f080086;
        private drawable() {}
    }

    public static final class id {
        public static int root = 0x7f09008b;
        public static int webview = 0x7f0900d0;
        public static int camera_preview = 0x7f09004b;
        public static int biometric_lock_overlay = 0x7f090042;
        public static int biometric_unlock_btn = 0x7f090043;
        public static int splash_overlay = 0x7f0900a1;
        public static int splash_progress = 0x7f0900a2;
        public static int cached_feed_back = 0x7f090047;
        public static int cached_feed_refresh = 0x7f09004a;
        public static int cached_feed_list = 0x7f090049;
        public static int cached_feed_empty = 0x7f090048;
        public static int feed_post_author = 0x7f09005e;
        public static int feed_post_text = 0x7f090061;
        public static int feed_post_meta = 0x7f090060;
        public static int feed_post_image_hint = 0x7f09005f;
        public static int update_dialog_install = 0x7f0900c5;
        public static int update_dialog_later = 0x7f0900c6;
        public static int update_dialog_message = 0x7f0900c7;
        public static int update_dialog_title = 0x7f0900c8;
        public static int update_dialog_version = 0x7f0900c9;
        private id() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;
        public static int home_url = 0x7f0f0047;
        public static int google_app_id = 0x7f0f0044;
        public static int gcm_defaultSenderId = 0x7f0f003f;
        public static int google_api_key = 0x7f0f0043;
        public static int google_crash_reporting_api_key = 0x7f0f0045;
        public static int google_storage_bucket = 0x7f0f0046;
        public static int project_id = 0x7f0f004a;
        public static int file_picker_missing = 0x7f0f0037;
        public static int biometric_lock_title = 0x7f0f001e;
        public static int biometric_lock_hint = 0x7f0f001d;
        public static int biometric_unlock_btn = 0x7f0f0020;
        public static int biometric_unavailable = 0x7f0f001f;
        public static int no_internet = 0x7f0f0049;
        public static int link_open_failed = 0x7f0f0048;
        public static int splash_loading = 0x7f0f004c;
        public static int choose_file = 0x7f0f0021;
        public static int splash_tagline = 0x7f0f004d;
        public static int update_dialog_install = 0x7f0f004f;
        public static int update_dialog_later = 0x7f0f0050;
        public static int update_dialog_message = 0x7f0f0051;
        public static int update_dialog_title = 0x7f0f0052;
        public static int update_version_badge = 0x7f0f0053;
        private string() {}
    }

    public static final class style {
        public static int Theme_BelnoRel = 0x7f10010a;
        public static int Theme_BelnoRel_Dialog = 0x7f10010b;
        private style() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
        private mipmap() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0c001d;
        public static int biometric_lock_overlay = 0x7f0c001e;
        public static int splash_overlay = 0x7f0c002c;
        public static int activity_cached_feed = 0x7f0c001c;
        public static int item_feed_post = 0x7f0c0022;
        public static int dialog_update_prompt = 0x7f0c0020;
        private layout() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f120001;
        public static int file_paths = 0x7f120000;
        private xml() {}
    }
}
