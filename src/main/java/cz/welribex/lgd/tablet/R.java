package cz.welribex.lgd.tablet;

public final class R {

    private R() {

    }

    public static final class color {

        private color() {

        }

        public static int lgd_launcher_background = 2130771968;

    }
    public static final class drawable {

        private drawable() {

        }

        public static int lgd_launcher_foreground = 2130837504;

        public static int lgd_mark = 2130837505;

        public static int setup_field = 2130837506;

    }
    public static final class id {

        private id() {

        }

        public static int pin_device_lock = 2130903040;

        public static int pin_entry = 2130903041;

        public static int pin_label = 2130903042;

        public static int pin_repeat = 2130903043;

        public static int pin_screen = 2130903044;

        public static int pin_status = 2130903045;

        public static int pin_submit = 2130903046;

        public static int pin_title = 2130903047;

        public static int pin_updates = 2130903048;

        public static int pin_version = 2130903049;

        public static int provision_details = 2130903050;

        public static int provision_retry = 2130903051;

        public static int provision_title = 2130903052;

        public static int provision_updates = 2130903053;

        public static int provisioning = 2130903054;

        public static int repeat_label = 2130903055;

        public static int service_version_state = 2130903056;

        public static int setup_cancel = 2130903057;

        public static int setup_certificate_fields = 2130903058;

        public static int setup_certificate_toggle = 2130903059;

        public static int setup_connect = 2130903060;

        public static int setup_fingerprint = 2130903061;

        public static int setup_logo = 2130903062;

        public static int setup_screen = 2130903063;

        public static int setup_server = 2130903064;

        public static int setup_status = 2130903065;

        public static int setup_updates = 2130903066;

        public static int waiting_logo = 2130903067;

        public static int waiting_status = 2130903068;

    }
    public static final class layout {

        private layout() {

        }

        public static int pin_screen = 2130968576;

        public static int provisioning = 2130968577;

        public static int service_header = 2130968578;

        public static int setup_screen = 2130968579;

        public static int tablet_waiting = 2130968580;

    }
    public static final class mipmap {

        private mipmap() {

        }

        public static int ic_launcher = 2131034112;

    }
    public static final class string {

        private string() {

        }

        public static int app_name = 2131099648;

        public static int asset_statements = 2131099649;

        public static int cancel = 2131099650;

        public static int device_lock_notice = 2131099651;

        public static int installed_version = 2131099652;

        public static int installing_update = 2131099653;

        public static int kiosk_locked = 2131099654;

        public static int kiosk_starting = 2131099655;

        public static int kiosk_unlocked = 2131099656;

        public static int offline = 2131099657;

        public static int offline_detail = 2131099658;

        public static int ok = 2131099659;

        public static int operator_menu = 2131099660;

        public static int pin_mismatch = 2131099661;

        public static int pin_save_failed = 2131099662;

        public static int pin_wait = 2131099663;

        public static int provision_enterprise = 2131099664;

        public static int provision_title = 2131099665;

        public static int provision_verify = 2131099666;

        public static int repeat_pin = 2131099667;

        public static int save_pin = 2131099668;

        public static int service_exit = 2131099669;

        public static int service_interrupt = 2131099670;

        public static int service_pin = 2131099671;

        public static int service_release = 2131099672;

        public static int service_release_confirm = 2131099673;

        public static int service_reload = 2131099674;

        public static int service_repair = 2131099675;

        public static int service_server = 2131099676;

        public static int service_settings = 2131099677;

        public static int service_stay = 2131099678;

        public static int service_title = 2131099679;

        public static int service_unsaved = 2131099680;

        public static int service_version_state = 2131099681;

        public static int service_wrong_pin = 2131099682;

        public static int set_pin = 2131099683;

        public static int setup_bad_fingerprint = 2131099684;

        public static int setup_bad_pin = 2131099685;

        public static int setup_bad_server = 2131099686;

        public static int setup_ca_failed = 2131099687;

        public static int setup_ca_manual = 2131099688;

        public static int setup_certificate_error = 2131099689;

        public static int setup_connect = 2131099690;

        public static int setup_connecting = 2131099691;

        public static int setup_fingerprint = 2131099692;

        public static int setup_hide_certificate = 2131099693;

        public static int setup_intro = 2131099694;

        public static int setup_pin_label = 2131099695;

        public static int setup_server_label = 2131099696;

        public static int setup_show_certificate = 2131099697;

        public static int setup_title = 2131099698;

        public static int setup_unreachable = 2131099699;

        public static int setup_wrong_page = 2131099700;

        public static int station_code_expired = 2131099701;

        public static int station_code_used = 2131099702;

        public static int station_confirm_server = 2131099703;

        public static int station_different_server = 2131099704;

        public static int station_pair_qr = 2131099705;

        public static int station_replace = 2131099706;

        public static int station_setup_pending = 2131099707;

        public static int station_unpaired = 2131099708;

        public static int station_wait_idle = 2131099709;

        public static int unlock = 2131099710;

        public static int unlock_tablet = 2131099711;

        public static int untrusted = 2131099712;

        public static int update_available = 2131099713;

        public static int update_check_failed = 2131099714;

        public static int update_check_retry = 2131099715;

        public static int update_downloading = 2131099716;

        public static int update_failed = 2131099717;

        public static int update_installing = 2131099718;

        public static int update_offer = 2131099719;

        public static int update_permission = 2131099720;

        public static int update_unlock = 2131099721;

        public static int updated_version = 2131099722;

        public static int waiting_connection = 2131099723;

    }
    public static final class style {

        private style() {

        }

        public static int SetupField = 2131165184;

        public static int SetupLabel = 2131165185;

        public static int Theme_LgdTablet = 2131165186;

    }
    public static final class xml {

        private xml() {

        }

        public static int data_extraction_rules = 2131230720;

        public static int device_admin = 2131230721;

        public static int network_security_config = 2131230722;

    }
}
