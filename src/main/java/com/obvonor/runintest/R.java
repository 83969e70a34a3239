package com.obvonor.runintest;

public final class R {
    public static final class style {
        public static final int TextAppearance = 2131230725;
        public static final int TextAppearance_info_label = 2131230726;
        public static final int TextAppearance_info_small = 2131230727;
        public static final int TextAppearance_info_value = 2131230728;
        public static final int entry_layout = 2131230724;
        public static final int info_label = 2131230720;
        public static final int info_layout = 2131230723;
        public static final int info_small = 2131230722;
        public static final int info_value = 2131230721;
    }

    public static final class string {
        public static final int GPS_off = 2131165214;
        public static final int GPS_on = 2131165215;
        public static final int GPS_search_fail = 2131165218;
        public static final int GPS_search_ok = 2131165217;
        public static final int GPS_search_satellite = 2131165216;
        public static final int GPS_state_unknown = 2131165219;
        public static final int Gsensor = 2131165228;
        public static final int alps_sensor = 2131165230;
        public static final int app_name = 2131165184;
        public static final int audio_receiver_test_title = 2131165270;
        public static final int audio_test_fail = 2131165269;
        public static final int audio_test_sucess = 2131165268;
        public static final int audio_test_title = 2131165266;
        public static final int audio_testing = 2131165267;
        public static final int back_camera_title_text = 2131165247;
        public static final int back_return = 2131165243;
        public static final int backlight_test = 2131165277;
        public static final int bluetooth_off = 2131165209;
        public static final int bluetooth_on = 2131165211;
        public static final int bluetooth_state_unknown = 2131165213;
        public static final int bluetooth_turning_off = 2131165210;
        public static final int bluetooth_turning_on = 2131165212;
        public static final int camera_pen_off_test = 2131165237;
        public static final int camera_repeat_times = 2131165239;
        public static final int camera_selected = 2131165240;
        public static final int camera_switch_test = 2131165236;
        public static final int camera_takephoto_repeat_test = 2131165235;
        public static final int camera_test_item_select = 2131165245;
        public static final int camera_test_title = 2131165248;
        public static final int charge_first = 2131165275;
        public static final int ddr_test_title = 2131165273;
        public static final int default_repeat_times_18 = 2131165192;
        public static final int default_repeat_times_200 = 2131165244;
        public static final int default_repeat_times_50 = 2131165191;
        public static final int device_test = 2131165223;
        public static final int distance_sensor = 2131165232;
        public static final int environment_light_data = 2131165234;
        public static final int flash_current_file_size = 2131165260;
        public static final int flash_sd_unmounted = 2131165258;
        public static final int flash_test = 2131165257;
        public static final int flash_test_count = 2131165261;
        public static final int flash_test_errorinfo = 2131165259;
        public static final int flash_test_quit = 2131165263;
        public static final int flash_test_total_count = 2131165262;
        public static final int gyroscope = 2131165227;
        public static final int hardware_status = 2131165203;
        public static final int image_file_name_format = 2131165253;
        public static final int input_error = 2131165193;
        public static final int item_test = 2131165274;
        public static final int lcd_test = 2131165222;
        public static final int light_msg_text = 2131165249;
        public static final int light_sensors = 2131165229;
        public static final int magnetic_field_sensor = 2131165231;
        public static final int main_back_camera = 2131165241;
        public static final int mmitest_first = 2131165276;
        public static final int no_sensor = 2131165226;
        public static final int not_choose_testtype = 2131165255;
        public static final int ok_button = 2131165246;
        public static final int only_back_camera = 2131165254;
        public static final int orientation_field_sensor = 2131165233;
        public static final int quick_test_close = 2131165279;
        public static final int quick_test_open = 2131165278;
        public static final int reboot_hardware_item_GPS = 2131165199;
        public static final int reboot_hardware_item_bluetooth = 2131165198;
        public static final int reboot_hardware_item_fm_need_earphone = 2131165200;
        public static final int reboot_hardware_item_fm_startup = 2131165201;
        public static final int reboot_hardware_item_wifi = 2131165197;
        public static final int reboot_hardware_turn_on_list = 2131165185;
        public static final int reboot_repeat_times = 2131165187;
        public static final int reboot_software_test = 2131165186;
        public static final int reboot_wakeup_turn_on_list = 2131165188;
        public static final int reboot_will_start = 2131165195;
        public static final int repeat_remain_times = 2131165256;
        public static final int repeat_test_times = 2131165220;
        public static final int repeat_times = 2131165202;
        public static final int repeat_total_times = 2131165221;
        public static final int report_all_items = 2131165271;
        public static final int report_fail_items = 2131165272;
        public static final int start_btn = 2131165264;
        public static final int start_run_in_test = 2131165190;
        public static final int stop_btn = 2131165265;
        public static final int stop_reboot_and_back = 2131165196;
        public static final int sub_front_camera = 2131165242;
        public static final int test_emmc = 2131165224;
        public static final int test_report = 2131165225;
        public static final int text_change_camera = 2131165252;
        public static final int text_fail = 2131165251;
        public static final int text_pass = 2131165250;
        public static final int usr_cancel_reboot = 2131165194;
        public static final int video_repeat_test = 2131165238;
        public static final int wakeup_repeat_times = 2131165189;
        public static final int wifiDisabled = 2131165204;
        public static final int wifiDisabling = 2131165205;
        public static final int wifiEnable = 2131165206;
        public static final int wifiEnabling = 2131165207;
        public static final int wifiUnknown = 2131165208;
    }

    public static final class raw {
        public static final int bootaudio = 2130968576;
        public static final int lanlianhua = 2130968577;
        public static final int vidio = 2130968578;
    }

    public static final class layout {
        public static final int audio_receiver_test = 2130903040;
        public static final int audio_test = 2130903041;
        public static final int back_camera_result = 2130903042;
        public static final int backlight = 2130903043;
        public static final int camera_test = 2130903044;
        public static final int ddrtest = 2130903045;
        public static final int devicetest = 2130903046;
        public static final int emmc = 2130903047;
        public static final int lcd_layout = 2130903048;
        public static final int reboot_continuously = 2130903049;
        public static final int sensor_test = 2130903050;
        public static final int setting = 2130903051;
        public static final int software_test = 2130903052;
        public static final int testreport = 2130903053;
        public static final int video_player = 2130903054;
    }

    public static final class id {
        public static final int DDRTestButton = 2131296288;
        public static final int EMMCTestButton = 2131296287;
        public static final int StartRunInTestButton = 2131296289;
        public static final int TestReportButton = 2131296290;
        public static final int audio_Result_TextView = 2131296259;
        public static final int audio_receiver_test_result = 2131296257;
        public static final int audio_receiver_test_title = 2131296256;
        public static final int backlight_data = 2131296264;
        public static final int base_layout = 2131296263;
        public static final int button_ddr = 2131296266;
        public static final int cameraTestButton = 2131296286;
        public static final int camera_preview = 2131296265;
        public static final int emmc_data = 2131296267;
        public static final int hwtest_repeat_times = 2131296280;
        public static final int layoutId = 2131296268;
        public static final int light_msg = 2131296261;
        public static final int list_view = 2131296294;
        public static final int othertest = 2131296285;
        public static final int rebootHardwareBluetoothTextView = 2131296273;
        public static final int rebootHardwareFMTextView = 2131296271;
        public static final int rebootHardwareGPSTextView = 2131296274;
        public static final int rebootHardwareListTextView = 2131296279;
        public static final int rebootHardwareTimesTextView = 2131296270;
        public static final int rebootHardwareWifiTextView = 2131296272;
        public static final int rebootTestButton = 2131296281;
        public static final int sensor_data = 2131296277;
        public static final int sensor_title = 2131296276;
        public static final int settingreboot = 2131296278;
        public static final int settingsoft = 2131296282;
        public static final int softTestButton = 2131296284;
        public static final int softWareTestTimeTextView = 2131296292;
        public static final int softtest_repeat_times = 2131296283;
        public static final int stopSoftwareTestButton = 2131296293;
        public static final int stoprebootBackButton = 2131296275;
        public static final int surfaceView = 2131296260;
        public static final int testVideoView = 2131296269;
        public static final int titile_TextView = 2131296258;
        public static final int video_taked_second = 2131296262;
        public static final int waitcharge = 2131296291;
    }

    public static final class drawable {
        public static final int color_green = 2130837507;
        public static final int color_red = 2130837506;
        public static final int color_yellow = 2130837508;
        public static final int ic_launcher = 2130837504;
        public static final int lcd_tiaowen = 2130837505;
    }

    public static final class dimen {
        public static final int pass_fail_button_size = 2131099648;
    }

    public static final class attr {}

    public static final class array {
        public static final int phoneNumber = 2131034112;
    }
}
