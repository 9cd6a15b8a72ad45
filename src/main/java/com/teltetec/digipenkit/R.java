package com.teltetec.digipenkit;

public final class R {
    private R() {}

    public static final class raw {
        private raw() {}

        public static final int dp_fw_0_10_0 = 2131623936;
        public static final int dp_fw_0_10_2 = 2131623937;
        public static final int dp_fw_0_9_14 = 2131623938;
        public static final int dp_fw_0_9_15 = 2131623939;
        public static final int dp_fw_1_3_2 = 2131623940;
        public static final int dp_fw_1_3_3 = 2131623941;
        public static final int dp_fw_1_4_0 = 2131623942;
        public static final int dp_fw_1_4_1 = 2131623943;
        public static final int dp_fw_1_4_2 = 2131623944;
        public static final int dp_fw_1_5_1 = 2131623945;
        public static final int dp_fw_1_6_2 = 2131623946;
        public static final int dp_fw_2_5_0 = 2131623947;
        public static final int dp_fw_2_5_1 = 2131623948;
        public static final int dp_fw_2_6_1 = 2131623949;
        public static final int dp_fw_2_6_2 = 2131623950;
        public static final int dp_logdb_0_10_0 = 2131623951;
        public static final int dp_logdb_0_10_2 = 2131623952;
        public static final int dp_logdb_0_9_14 = 2131623953;
        public static final int dp_logdb_0_9_15 = 2131623954;
        public static final int dp_logdb_1_3_2 = 2131623955;
        public static final int dp_logdb_1_3_3 = 2131623956;
        public static final int dp_logdb_1_4_0 = 2131623957;
        public static final int dp_logdb_1_4_1 = 2131623958;
        public static final int dp_logdb_1_4_2 = 2131623959;
        public static final int dp_logdb_1_5_1 = 2131623960;
        public static final int dp_logdb_1_6_2 = 2131623961;
        public static final int dp_logdb_2_5_0 = 2131623962;
        public static final int dp_logdb_2_5_1 = 2131623963;
        public static final int dp_logdb_2_6_2 = 2131623964;
        public static final int dp_logdb_ble_1_6_2 = 2131623965;
        public static final int dp_logdb_ble_2_6_2 = 2131623966;
        public static final int versions = 2131623967;
    }

    public static final class string {
        private string() {}

        public static final int app_name = 2131689499;
        public static final int connection_not_possible;
        public static final int disconnect = 2131689510;
        public static final int error_cap_switch_check_disable = 2131689511;
        public static final int error_cap_switch_check_enable = 2131689512;
        public static final int error_closing_connection;
        public static final int error_connecting_device = 2131689514;
        public static final int error_connecting_reconnect = 2131689515;
        public static final int error_creating_mask;
        public static final int error_dis_ds_mode;
        public static final int error_dis_ld_mode;
        public static final int error_disconnect;
        public static final int error_en_ds_mode;
        public static final int error_en_ld_mode;
        public static final int error_enter_firmware_upgrade;
        public static final int error_get_calib;
        public static final int error_get_calib_faulty;
        public static final int error_get_control;
        public static final int error_get_control_faulty = 2131689526;
        public static final int error_get_log;
        public static final int error_get_raw_battery = 2131689528;
        public static final int error_get_sample_rate;
        public static final int error_init = 2131689531;
        public static final int error_leave_firmware_upgrade;
        public static final int error_lost_connection;
        public static final int error_mask_not_set;
        public static final int error_mask_not_sync = 2131689535;
        public static final int error_no_impl;
        public static final int error_opening_connection;
        public static final int error_read_ble_name;
        public static final int error_reading_char_mask;
        public static final int error_reading_device_info;
        public static final int error_reading_hid;
        public static final int error_reading_mask;
        public static final int error_reading_system_id = 2131689543;
        public static final int error_sample_rate_not_matching_mask;
        public static final int error_sample_rate_not_supported;
        public static final int error_send_firmware_package;
        public static final int error_sending_data_exc;
        public static final int error_service_not_found;
        public static final int error_set_ble_name;
        public static final int error_set_calib;
        public static final int error_set_control;
        public static final int error_set_sample_rate;
        public static final int error_settings_crc;
        public static final int error_settings_pre;
        public static final int error_settings_trans_id;
        public static final int error_start_stream;
        public static final int error_stop_stream;
        public static final int error_turn_off;
        public static final int error_writing_descriptor;
        public static final int error_writing_mask;

        static {
            connection_not_possible = 2131689508;
            error_closing_connection = 2131689513;
            error_creating_mask = 2131689516;
            error_dis_ds_mode = 2131689517;
            error_dis_ld_mode = 2131689518;
            error_disconnect = 2131689519;
            error_en_ds_mode = 2131689520;
            error_en_ld_mode = 2131689521;
            error_enter_firmware_upgrade = 2131689522;
            error_get_calib = 2131689523;
            error_get_calib_faulty = 2131689524;
            error_get_control = 2131689525;
            error_get_log = 2131689527;
            error_get_sample_rate = 2131689529;
            error_leave_firmware_upgrade = 2131689532;
            error_lost_connection = 2131689533;
            error_mask_not_set = 2131689534;
            error_no_impl = 2131689536;
            error_opening_connection = 2131689537;
            error_read_ble_name = 2131689538;
            error_reading_char_mask = 2131689539;
            error_reading_device_info = 2131689540;
            error_reading_hid = 2131689541;
            error_reading_mask = 2131689542;
            error_sample_rate_not_matching_mask = 2131689544;
            error_sample_rate_not_supported = 2131689545;
            error_send_firmware_package = 2131689546;
            error_sending_data_exc = 2131689547;
            error_service_not_found = 2131689548;
            error_set_ble_name = 2131689549;
            error_set_calib = 2131689550;
            error_set_control = 2131689551;
            error_set_sample_rate = 2131689552;
            error_settings_crc = 2131689553;
            error_settings_pre = 2131689554;
            error_settings_trans_id = 2131689555;
            error_start_stream = 2131689556;
            error_stop_stream = 2131689557;
            error_turn_off = 2131689558;
            error_writing_descriptor = 2131689559;
            error_writing_mask = 2131689560;
        }
    }
}
