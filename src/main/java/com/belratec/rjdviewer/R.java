package com.belratec.rjdviewer;

public final class R {

    private R() {
    }

    public static final class attr {
        public static int keyboardSide = 0x7f0302af;

        private attr() {
        }
    }

    public static final class color {
        public static int bottom_nav_item_color = 0x7f050021;
        public static int divider = 0x7f05005a;
        public static int header_subtitle = 0x7f05005f;
        public static int keyboard_background = 0x7f050062;
        public static int keyboard_divider = 0x7f050063;
        public static int keyboard_key_active = 0x7f050064;
        public static int keyboard_key_active_pressed = 0x7f050065;
        public static int keyboard_key_letter = 0x7f050066;
        public static int keyboard_key_letter_pressed = 0x7f050067;
        public static int keyboard_key_ripple = 0x7f050068;
        public static int keyboard_key_special = 0x7f050069;
        public static int keyboard_key_special_pressed = 0x7f05006a;
        public static int keyboard_panel = 0x7f05006b;
        public static int keyboard_text = 0x7f05006c;
        public static int keyboard_text_secondary = 0x7f05006d;
        public static int keyboard_utility_chip = 0x7f05006e;
        public static int keyboard_utility_chip_pressed = 0x7f05006f;
        public static int overlay_scrim = 0x7f0503ab;
        public static int rj_blue = 0x7f0503b6;
        public static int rj_blue_dark = 0x7f0503b7;
        public static int rj_blue_glow = 0x7f0503b8;
        public static int rj_blue_light = 0x7f0503b9;
        public static int rj_navy = 0x7f0503ba;
        public static int rj_navy_light = 0x7f0503bb;
        public static int rj_on_primary = 0x7f0503bc;
        public static int rj_on_secondary = 0x7f0503bd;
        public static int rj_primary = 0x7f0503be;
        public static int rj_primary_container = 0x7f0503bf;
        public static int rj_primary_dark = 0x7f0503c0;
        public static int rj_primary_light = 0x7f0503c1;
        public static int rj_secondary = 0x7f0503c2;
        public static int rj_secondary_container = 0x7f0503c3;
        public static int session_background = 0x7f0503c8;
        public static int status_checking = 0x7f0503c9;
        public static int status_dot_border = 0x7f0503ca;
        public static int status_offline = 0x7f0503cb;
        public static int status_online = 0x7f0503cc;
        public static int status_unknown = 0x7f0503cd;
        public static int surface_background = 0x7f0503ce;
        public static int surface_card = 0x7f0503cf;
        public static int surface_variant = 0x7f0503d0;
        public static int text_primary = 0x7f0503d7;
        public static int text_secondary = 0x7f0503d8;

        private color() {
        }
    }

    public static final class dimen {
        public static int button_corner_radius = 0x7f060052;
        public static int card_corner_radius = 0x7f060053;
        public static int card_elevation = 0x7f060054;
        public static int connection_status_badge_width = 0x7f060060;
        public static int keyboard_bottom_inset = 0x7f0600a3;
        public static int keyboard_bottom_inset_split = 0x7f0600a4;
        public static int keyboard_key_height = 0x7f0600a5;
        public static int keyboard_key_height_compact = 0x7f0600a6;
        public static int keyboard_key_height_compact_split = 0x7f0600a7;
        public static int keyboard_key_height_split = 0x7f0600a8;
        public static int keyboard_key_margin = 0x7f0600a9;
        public static int keyboard_key_margin_split = 0x7f0600aa;
        public static int keyboard_key_radius = 0x7f0600ab;
        public static int keyboard_padding = 0x7f0600ac;
        public static int keyboard_padding_split = 0x7f0600ad;
        public static int keyboard_row_spacing = 0x7f0600ae;
        public static int keyboard_row_spacing_split = 0x7f0600af;
        public static int keyboard_side_width = 0x7f0600b0;
        public static int keyboard_text_size = 0x7f0600b1;
        public static int keyboard_text_size_compact = 0x7f0600b2;
        public static int keyboard_text_size_special = 0x7f0600b3;
        public static int keyboard_text_size_split = 0x7f0600b4;
        public static int keyboard_utility_padding_h = 0x7f0600b5;
        public static int keyboard_utility_padding_h_split = 0x7f0600b6;
        public static int keyboard_utility_padding_v = 0x7f0600b7;
        public static int keyboard_utility_padding_v_split = 0x7f0600b8;
        public static int keyboard_utility_radius = 0x7f0600b9;
        public static int spacing_lg = 0x7f06041a;
        public static int spacing_md = 0x7f06041b;
        public static int spacing_sm = 0x7f06041c;
        public static int spacing_xl = 0x7f06041d;
        public static int spacing_xs = 0x7f06041e;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int bg_app_header = 0x7f07007a;
        public static int bg_avatar_circle = 0x7f07007b;
        public static int bg_status_dot_checking = 0x7f07007c;
        public static int bg_status_dot_offline = 0x7f07007d;
        public static int bg_status_dot_online = 0x7f07007e;
        public static int bg_status_dot_unknown = 0x7f07007f;
        public static int ic_account_box = 0x7f07008d;
        public static int ic_back = 0x7f07008f;
        public static int ic_brand_logo = 0x7f070090;
        public static int ic_connect = 0x7f070099;
        public static int ic_favorite = 0x7f07009c;
        public static int ic_home = 0x7f07009d;
        public static int ic_launcher_background = 0x7f07009f;
        public static int ic_launcher_foreground = 0x7f0700a0;
        public static int ic_profile_circle = 0x7f0700a9;
        public static int ic_remote_desktop = 0x7f0700aa;
        public static int ic_settings = 0x7f0700ac;
        public static int ic_tab_connect = 0x7f0700ad;
        public static int keyboard_key_active = 0x7f0700ae;
        public static int keyboard_key_letter = 0x7f0700af;
        public static int keyboard_key_special = 0x7f0700b0;
        public static int keyboard_panel_background = 0x7f0700b1;
        public static int keyboard_utility_chip = 0x7f0700b2;

        private drawable() {
        }
    }

    public static final class id {
        public static int appBar = 0x7f080052;
        public static int bottomBlackBar = 0x7f080066;
        public static int bottomNav = 0x7f080067;
        public static int btnAddStore = 0x7f08006c;
        public static int btnConnect = 0x7f08006d;
        public static int btnSave = 0x7f08006e;
        public static int btnSaveConnection = 0x7f08006f;
        public static int btnSettings = 0x7f080070;
        public static int etClientId = 0x7f0800c4;
        public static int etName = 0x7f0800c5;
        public static int etServer = 0x7f0800c6;
        public static int etServerUrl = 0x7f0800c7;
        public static int etStore = 0x7f0800c8;
        public static int fragmentContainer = 0x7f0800da;
        public static int full = 0x7f0800dd;
        public static int keyboardLeft = 0x7f080101;
        public static int keyboardRight = 0x7f080102;
        public static int left = 0x7f080105;
        public static int nav_connect = 0x7f080148;
        public static int nav_connections = 0x7f080149;
        public static int overlayLoading = 0x7f080175;
        public static int progressConnect = 0x7f080187;
        public static int remoteSurface = 0x7f08018d;
        public static int right = 0x7f080191;
        public static int rvConnections = 0x7f080197;
        public static int rvStores = 0x7f080198;
        public static int sessionRoot = 0x7f0801b0;
        public static int statusDot = 0x7f0801d3;
        public static int switchDarkMode = 0x7f0801d9;
        public static int tilClientId = 0x7f0801fa;
        public static int tilName = 0x7f0801fb;
        public static int tilServer = 0x7f0801fc;
        public static int tilServerUrl = 0x7f0801fd;
        public static int tilStore = 0x7f0801fe;
        public static int toolbar = 0x7f080204;
        public static int tvConnectionsEmpty = 0x7f080214;
        public static int tvDetails = 0x7f080215;
        public static int tvName = 0x7f080216;
        public static int tvStatus = 0x7f080217;
        public static int tvStoreName = 0x7f080218;
        public static int virtualKeyboard = 0x7f080228;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_login = 0x7f0b001c;
        public static int activity_session = 0x7f0b001d;
        public static int activity_settings = 0x7f0b001e;
        public static int fragment_connect = 0x7f0b002f;
        public static int fragment_connections = 0x7f0b0030;
        public static int item_recent_connection = 0x7f0b0033;
        public static int item_store_chip = 0x7f0b0034;

        private layout() {
        }
    }

    public static final class menu {
        public static int menu_login_bottom_nav = 0x7f0d0000;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f10001c;
        public static int btn_add_store = 0x7f100023;
        public static int btn_cancel = 0x7f100024;
        public static int btn_connect = 0x7f100025;
        public static int btn_delete = 0x7f100026;
        public static int btn_disconnect = 0x7f100027;
        public static int btn_rename = 0x7f100028;
        public static int btn_save = 0x7f100029;
        public static int btn_save_connection = 0x7f10002a;
        public static int btn_settings = 0x7f10002b;
        public static int connect_form_hint = 0x7f100037;
        public static int connect_form_title = 0x7f100038;
        public static int connection_status_checking = 0x7f100039;
        public static int connection_status_offline = 0x7f10003a;
        public static int connection_status_online = 0x7f10003b;
        public static int connection_status_unknown = 0x7f10003c;
        public static int connections_empty = 0x7f10003d;
        public static int connections_title = 0x7f10003e;
        public static int dialog_add_store_hint = 0x7f10003f;
        public static int dialog_add_store_title = 0x7f100040;
        public static int dialog_delete_connection_message = 0x7f100041;
        public static int dialog_delete_connection_title = 0x7f100042;
        public static int dialog_delete_store_message = 0x7f100043;
        public static int dialog_delete_store_title = 0x7f100044;
        public static int dialog_disconnect_message = 0x7f100045;
        public static int dialog_disconnect_title = 0x7f100046;
        public static int dialog_rename_store_title = 0x7f100047;
        public static int error_connection_failed = 0x7f100049;
        public static int error_invalid_client_id = 0x7f10004b;
        public static int error_login_failed = 0x7f10004c;
        public static int hint_client_id = 0x7f100051;
        public static int hint_connection_name = 0x7f100052;
        public static int hint_server = 0x7f100053;
        public static int hint_store = 0x7f100054;
        public static int keyboard_space = 0x7f100057;
        public static int logged_in_as = 0x7f100058;
        public static int login_subtitle = 0x7f100059;
        public static int session_connecting = 0x7f1000ce;
        public static int session_waiting_data = 0x7f1000cf;
        public static int session_waiting_host = 0x7f1000d0;
        public static int settings_dark_mode = 0x7f1000d1;
        public static int settings_section_appearance = 0x7f1000d2;
        public static int settings_section_server = 0x7f1000d3;
        public static int settings_server_hint = 0x7f1000d4;
        public static int settings_server_url = 0x7f1000d5;
        public static int settings_title = 0x7f1000d6;
        public static int stores_title = 0x7f1000da;
        public static int tab_connect = 0x7f1000db;
        public static int tab_connections = 0x7f1000dc;
        public static int technician_default_server = 0x7f1000dd;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_RJDViewer = 0x7f110077;
        public static int Theme_RJDViewer = 0x7f1102b9;
        public static int Theme_RJDViewer_Session = 0x7f1102ba;
        public static int Widget_RJDViewer_Button = 0x7f1104cf;
        public static int Widget_RJDViewer_CardView = 0x7f1104d0;
        public static int Widget_RJDViewer_TextInput = 0x7f1104d1;

        private style() {
        }
    }

    public static final class styleable {
        public static int[] VirtualKeyboardView = { 0x7f0302af };
        public static int VirtualKeyboardView_keyboardSide = 0;

        private styleable() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f130000;
        public static int data_extraction_rules = 0x7f130001;
        public static int network_security_config = 0x7f130006;

        private xml() {
        }
    }
}
