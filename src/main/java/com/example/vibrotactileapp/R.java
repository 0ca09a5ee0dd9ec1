package com.example.vibrotactileapp;

public final class R {
    private R() {}
    public static final class color {
        public static int background = 0x7f05001d;
        public static int background_dark = 0x7f05001e;
        public static int background_light = 0x7f050021;
        public static int black = 0x7f050024;
        public static int border_color = 0x7f050025;
        public static int border_dark = 0x7f050026;
        public static int border_light = 0x7f050027;
        public static int button_primary_bg = 0x7f050030;
        public static int button_secondary_bg = 0x7f050031;
        public static int card_background = 0x7f050034;
        public static int card_background_dark = 0x7f050035;
        public static int card_background_light = 0x7f050036;
        public static int error = 0x7f050065;
        public static int error_dark = 0x7f050068;
        public static int primary = 0x7f0502fa;
        public static int primary_dark = 0x7f0502fb;
        public static int primary_dark_dark = 0x7f0502fc;
        public static int primary_dark_light = 0x7f0502fd;
        public static int primary_light = 0x7f050300;
        public static int primary_variant = 0x7f050307;
        public static int secondary = 0x7f05030a;
        public static int secondary_dark = 0x7f05030b;
        public static int secondary_dark_dark = 0x7f05030c;
        public static int secondary_dark_light = 0x7f05030d;
        public static int secondary_light = 0x7f05030e;
        public static int secondary_variant = 0x7f050313;
        public static int surface = 0x7f050314;
        public static int surface_dark = 0x7f050315;
        public static int surface_light = 0x7f050316;
        public static int text_primary = 0x7f05031d;
        public static int text_primary_dark = 0x7f05031e;
        public static int text_primary_light = 0x7f05031f;
        public static int text_secondary = 0x7f050320;
        public static int text_secondary_dark = 0x7f050321;
        public static int text_secondary_light = 0x7f050322;
        public static int text_tertiary = 0x7f050323;
        public static int text_tertiary_dark = 0x7f050324;
        public static int text_tertiary_light = 0x7f050325;
        public static int white = 0x7f050328;
        private color() {}
    }

    public static final class dimen {
        public static int button_corner_radius = 0x7f060052;
        public static int button_height = 0x7f060053;
        public static int card_corner_radius = 0x7f060054;
        public static int spacing_large = 0x7f060317;
        public static int spacing_medium = 0x7f060318;
        public static int spacing_small = 0x7f060319;
        private dimen() {}
    }

    public static final class drawable {
        public static int btn_info = 0x7f07007e;
        public static int btn_success = 0x7f070083;
        public static int button_primary = 0x7f070084;
        public static int button_secondary = 0x7f070085;
        public static int card_bg = 0x7f070086;
        public static int header_bg = 0x7f07008c;
        public static int ic_launcher_background = 0x7f070097;
        public static int ic_launcher_foreground = 0x7f070098;
        private drawable() {}
    }

    public static final class id {
        public static int btnConnect = 0x7f080062;
        public static int btnPlay = 0x7f080063;
        public static int btnSelectFile = 0x7f080064;
        public static int btnTest = 0x7f080065;
        public static int progressBar = 0x7f080165;
        public static int txtStatus = 0x7f0801de;
        public static int txtWifiInfo = 0x7f0801df;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
        private mipmap() {}
    }

    public static final class raw {
        public static int girl_in_mirror = 0x7f0f0000;
        public static int lupang_hinirang = 0x7f0f0001;
        public static int mindanao_hymn = 0x7f0f0002;
        public static int pre_mapped_songs = 0x7f0f0003;
        public static int rose_bruno = 0x7f0f0004;
        public static int shake_it = 0x7f0f0005;
        private raw() {}
    }

    public static final class string {
        public static int app_name = 0x7f10001c;
        public static int connect_esp32 = 0x7f10002f;
        public static int play_pattern = 0x7f1000a1;
        public static int select_audio = 0x7f1000a6;
        public static int status_ready = 0x7f1000aa;
        public static int test_vibrations = 0x7f1000ab;
        public static int wifi_waiting = 0x7f1000ac;
        private string() {}
    }

    public static final class style {
        public static int Button_Primary = 0x7f11011f;
        public static int Button_Secondary = 0x7f110120;
        public static int CardStyle = 0x7f110121;
        public static int TextAppearance_Body = 0x7f1101c6;
        public static int TextAppearance_Caption = 0x7f1101c7;
        public static int TextAppearance_Title = 0x7f11020d;
        public static int Theme_VibrotactileApp = 0x7f110277;
        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f130000;
        public static int data_extraction_rules = 0x7f130001;
        public static int network_security_config = 0x7f130002;
        private xml() {}
    }
}
