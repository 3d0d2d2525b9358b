package ru.valdalia.tv;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static int banner = 2130771968;
        public static int taps_launcher = 2130771969;

        private drawable() {
        }
    }

    public static final class id {
        public static int language_selector = 2130837504;

        private id() {
        }
    }

    public static final class string {
        public static int access_denied_dashboard = 2130903040;
        public static int access_revoked = 2130903041;
        public static int access_revoked_reconnect = 2130903042;
        public static int assignment_changed = 2130903043;
        public static int cache_age_remaining = 2130903044;
        public static int cache_age_unknown = 2130903045;
        public static int cache_expired = 2130903046;
        public static int cached_playback = 2130903047;
        public static int calculating = 2130903048;
        public static int cancel = 2130903049;
        public static int check_code_retry = 2130903050;
        public static int check_updates = 2130903051;
        public static int checking_access = 2130903052;
        public static int checking_busy = 2130903053;
        public static int checking_connection = 2130903054;
        public static int checking_menu = 2130903055;
        public static int checking_updates = 2130903056;
        public static int clear = 2130903057;
        public static int clear_code = 2130903058;
        public static int code_accessibility = 2130903059;
        public static int code_hint = 2130903060;
        public static int code_label = 2130903061;
        public static int connect_screen = 2130903062;
        public static int connecting = 2130903063;
        public static int connecting_busy = 2130903064;
        public static int connection_failed = 2130903065;
        public static int delete_digit = 2130903066;
        public static int delete_last_digit = 2130903067;
        public static int demo_server = 2130903068;
        public static int diag_app = 2130903069;
        public static int diag_applied = 2130903070;
        public static int diag_cache = 2130903071;
        public static int diag_device = 2130903072;
        public static int diag_engine = 2130903073;
        public static int diag_screen = 2130903074;
        public static int diag_server = 2130903075;
        public static int diag_storage = 2130903076;
        public static int diagnostics = 2130903077;
        public static int digit_accessibility = 2130903078;
        public static int display_http = 2130903079;
        public static int display_unavailable = 2130903080;
        public static int duration_hours = 2130903081;
        public static int duration_minutes = 2130903082;
        public static int enter_all_digits = 2130903083;
        public static int enter_dashboard_code = 2130903084;
        public static int error_ack = 2130903085;
        public static int error_cache_full = 2130903086;
        public static int error_corrupt = 2130903087;
        public static int error_dns = 2130903088;
        public static int error_download = 2130903089;
        public static int error_http = 2130903090;
        public static int error_renderer = 2130903091;
        public static int error_response = 2130903092;
        public static int error_space = 2130903093;
        public static int error_storage = 2130903094;
        public static int error_timeout = 2130903095;
        public static int error_tls = 2130903096;
        public static int error_update = 2130903097;
        public static int exactly_six_digits = 2130903098;
        public static int language = 2130903099;
        public static int language_choice = 2130903100;
        public static int last_error = 2130903101;
        public static int less_minute = 2130903102;
        public static int loading_menu = 2130903103;
        public static int menu_accessibility = 2130903104;
        public static int menu_unavailable_retry = 2130903105;
        public static int menu_up_to_date = 2130903106;
        public static int no_connection = 2130903107;
        public static int no_errors = 2130903108;
        public static int no_saved_menu = 2130903109;
        public static int not_known = 2130903110;
        public static int not_paired = 2130903111;
        public static int not_yet = 2130903112;
        public static int not_yet_known = 2130903113;
        public static int offline = 2130903114;
        public static int offline_expired = 2130903115;
        public static int online = 2130903116;
        public static int pair_first = 2130903117;
        public static int pair_hero = 2130903118;
        public static int pair_step_one = 2130903119;
        public static int pair_step_three = 2130903120;
        public static int pair_step_two = 2130903121;
        public static int pair_title = 2130903122;
        public static int paused = 2130903123;
        public static int paused_dashboard = 2130903124;
        public static int pin_app = 2130903125;
        public static int please_wait = 2130903126;
        public static int previous_error = 2130903127;
        public static int rate_limited = 2130903128;
        public static int reconnect = 2130903129;
        public static int reconnect_heading = 2130903130;
        public static int reconnect_question = 2130903131;
        public static int reconnect_screen = 2130903132;
        public static int reconnect_warning = 2130903133;
        public static int remaining_time = 2130903134;
        public static int reset_connection_hint = 2130903135;
        public static int reset_failed = 2130903136;
        public static int restoring_menu = 2130903137;
        public static int retry_reset = 2130903138;
        public static int retry_same_code = 2130903139;
        public static int retry_seconds = 2130903140;
        public static int retry_startup = 2130903141;
        public static int return_display = 2130903142;
        public static int return_menu = 2130903143;
        public static int screen = 2130903144;
        public static int screen_connected = 2130903145;
        public static int screen_settings = 2130903146;
        public static int server_settings = 2130903147;
        public static int show_menu = 2130903148;
        public static int startup = 2130903149;
        public static int startup_auto = 2130903150;
        public static int startup_manual = 2130903151;
        public static int startup_unavailable = 2130903152;
        public static int storage_summary = 2130903153;
        public static int storage_unavailable = 2130903154;
        public static int system_language = 2130903155;
        public static int system_webview = 2130903156;
        public static int too_many_attempts = 2130903157;
        public static int too_many_try_later = 2130903158;
        public static int understood = 2130903159;
        public static int version_unavailable = 2130903160;
        public static int wait_seconds = 2130903161;
        public static int waiting_menu = 2130903162;
        public static int waiting_resume = 2130903163;
        public static int webview_unknown = 2130903164;

        private string() {
        }
    }

    public static final class xml {
        public static int network_security = 2130968576;

        private xml() {
        }
    }
}
