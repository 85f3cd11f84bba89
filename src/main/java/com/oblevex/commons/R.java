package com.oblevex.commons;

public final class R {
    public static final class array {
        public static int selection_setup_wifi=0x7f040000;
    }
    public static final class attr {
    }
    public static final class dimen {
        public static int activity_horizontal_margin=0x7f050000;
        public static int activity_vertical_margin=0x7f050001;
        public static int card_top_margin=0x7f050002;
        public static int card_update_button_bottom_margin=0x7f050003;
        public static int content_padding_normal=0x7f050004;
        public static int element_spacing_normal=0x7f050005;
        public static int text_size_card_expiration_header=0x7f050006;
        public static int text_size_card_expiration_value=0x7f050007;
        public static int text_size_diff_large_small=0x7f050008;
        public static int text_size_large=0x7f050009;
        public static int text_size_medium=0x7f05000a;
        public static int text_size_register_card=0x7f05000b;
        public static int text_size_small=0x7f05000c;
        public static int text_size_widget_no_card_message=0x7f05000d;
        public static int text_size_xlarge=0x7f05000e;
        public static int track_icon_padding=0x7f05000f;
        public static int track_icon_size=0x7f050010;
        public static int track_icon_source_size=0x7f050011;
        public static int widget_margin=0x7f050012;
    }
    public static final class drawable {
        public static int ic_action_dialog_warning=0x7f020000;
        public static int ic_launcher=0x7f020001;
    }
    public static final class layout {
        public static int dialog_about=0x7f030000;
    }
    public static final class string {
        public static int about_body=0x7f060000;
        public static int about_eula=0x7f060001;
        public static int activity_verify_phone_form_header_text=0x7f060002;
        public static int activity_verify_phone_header_text=0x7f060003;
        public static int activity_verify_phone_plus=0x7f060004;
        public static int already_registered=0x7f060005;
        public static int app_name=0x7f060006;
        public static int app_version=0x7f060007;
        public static int approach_card=0x7f060008;
        public static int button_ble=0x7f060009;
        public static int button_cancel=0x7f06000a;
        public static int button_edit=0x7f06000b;
        public static int button_exit_app=0x7f06000c;
        public static int button_later=0x7f06000d;
        public static int button_nfc=0x7f06000e;
        public static int button_ok=0x7f06000f;
        public static int button_register_card=0x7f060010;
        public static int button_show_help=0x7f060011;
        public static int button_yes=0x7f060012;
        public static int calltoaction_wifi_configure=0x7f060013;
        public static int calltoaction_wifi_settings=0x7f060014;
        public static int card_error_on_register=0x7f060015;
        public static int card_error_on_update=0x7f060016;
        public static int card_expiration=0x7f060017;
        public static int card_successfully_updated=0x7f060018;
        public static int clear_screen=0x7f060019;
        public static int day_title_today=0x7f06001a;
        public static int day_title_tomorrow=0x7f06001b;
        public static int day_title_yesterday=0x7f06001c;
        public static int description_about=0x7f06001d;
        public static int description_configure_wifi=0x7f06001e;
        public static int description_setup_wifi_body=0x7f06001f;
        public static int description_setup_wifi_header=0x7f060020;
        public static int dialog_alert_title=0x7f060021;
        public static int dialog_ble_not_enabled=0x7f060022;
        public static int dialog_ble_not_enabled_title=0x7f060023;
        public static int dialog_card_already_registered=0x7f060024;
        public static int dialog_card_already_registered_title=0x7f060025;
        public static int dialog_card_unregistered_title=0x7f060026;
        public static int dialog_confirm_verify_message=0x7f060027;
        public static int dialog_confirm_verify_title=0x7f060028;
        public static int dialog_first_run_help=0x7f060029;
        public static int dialog_first_run_help_title=0x7f06002a;
        public static int dialog_message_device_rooted=0x7f06002b;
        public static int dialog_nfc_not_enabled=0x7f06002c;
        public static int dialog_nfc_not_enabled_title=0x7f06002d;
        public static int dialog_no_ble=0x7f06002e;
        public static int dialog_no_ble_title=0x7f06002f;
        public static int dialog_no_nfc=0x7f060030;
        public static int dialog_no_nfc_title=0x7f060031;
        public static int dialog_really_unregister=0x7f060032;
        public static int dialog_reedition_required_message=0x7f060033;
        public static int dialog_title_device_rooted=0x7f060034;
        public static int empty_accounts=0x7f060035;
        public static int empty_string=0x7f060036;
        public static int error_config=0x7f060037;
        public static int eula_text=0x7f060038;
        public static int exit_app=0x7f060039;
        public static int gcm_content_big_text=0x7f06003a;
        public static int gcm_deleted=0x7f06003b;
        public static int gcm_error=0x7f06003c;
        public static int gcm_message=0x7f06003d;
        public static int gcm_message_received_title=0x7f06003e;
        public static int gcm_new_update_notification_ticker=0x7f06003f;
        public static int gcm_recoverable_error=0x7f060040;
        public static int gcm_registered=0x7f060041;
        public static int gcm_unregistered=0x7f060042;
        public static int gcm_update_received_title=0x7f060043;
        public static int info_no_external_storage=0x7f060044;
        public static int invalid_card=0x7f060045;
        public static int invalid_data_to_write=0x7f060046;
        public static int invalid_telephone_number=0x7f060047;
        public static int loading=0x7f060048;
        public static int no_connection_cant_login=0x7f060049;
        public static int no_updates_nothing_writen=0x7f06004a;
        public static int ok=0x7f06004b;
        public static int operation_cancelled_by_user=0x7f06004c;
        public static int options_clear=0x7f06004d;
        public static int options_exit=0x7f06004e;
        public static int options_help=0x7f06004f;
        public static int options_register=0x7f060050;
        public static int options_setttings=0x7f060051;
        public static int options_unregister=0x7f060052;
        public static int phoneNumber=0x7f060053;
        public static int please_wait=0x7f060054;
        public static int pref_default_display_name=0x7f060055;
        public static int pref_header_general=0x7f060056;
        public static int pref_show_notifications=0x7f060057;
        public static int pref_show_notifications_summ=0x7f060058;
        public static int pref_title_display_email=0x7f060059;
        public static int pref_title_display_name=0x7f06005a;
        public static int pref_title_display_phone_number=0x7f06005b;
        public static int register_app=0x7f06005c;
        public static int register_error=0x7f06005d;
        public static int register_error_unregister_gcm=0x7f06005e;
        public static int register_gcm_ok=0x7f06005f;
        public static int registering_card=0x7f060060;
        public static int retry=0x7f060061;
        public static int sendGcm=0x7f060062;
        public static int server_register_error=0x7f060063;
        public static int server_registering=0x7f060064;
        public static int server_unregister_error=0x7f060065;
        public static int sms_error_sending=0x7f060066;
        public static int sms_not_delivered=0x7f060067;
        public static int taking_a_while=0x7f060068;
        public static int title_about=0x7f060069;
        public static int title_settings=0x7f06006a;
        public static int unregister_card=0x7f06006b;
        public static int unregister_error=0x7f06006c;
        public static int unregister_ok=0x7f06006d;
        public static int unregister_scs_error=0x7f06006e;
        public static int unregistering_card=0x7f06006f;
        public static int update=0x7f060070;
        public static int widget_no_card_text_message=0x7f060071;
        public static int wifi_dialog_button_configure=0x7f060072;
        public static int wifi_dialog_button_settings=0x7f060073;
        public static int wifi_install_error_message=0x7f060074;
        public static int writeCard=0x7f060075;
        public static int writing_card=0x7f060076;
    }
}
