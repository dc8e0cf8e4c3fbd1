package com.google.android.gms.appindexing;

public final class R {
    public static final class attr {
        public static final int circleCrop = 2130903096;
        public static final int imageAspectRatio = 2130903142;
        public static final int imageAspectRatioAdjust = 2130903143;
    }
    public static final class color {
        public static final int common_action_bar_splitter = 2131034144;
        public static final int common_signin_btn_dark_text_default = 2131034145;
        public static final int common_signin_btn_dark_text_disabled = 2131034146;
        public static final int common_signin_btn_dark_text_focused = 2131034147;
        public static final int common_signin_btn_dark_text_pressed = 2131034148;
        public static final int common_signin_btn_default_background = 2131034149;
        public static final int common_signin_btn_light_text_default = 2131034150;
        public static final int common_signin_btn_light_text_disabled = 2131034151;
        public static final int common_signin_btn_light_text_focused = 2131034152;
        public static final int common_signin_btn_light_text_pressed = 2131034153;
        public static final int common_signin_btn_text_dark = 2131034154;
        public static final int common_signin_btn_text_light = 2131034155;
    }
    public static final class drawable {
        public static final int common_full_open_on_phone = 2131165267;
        public static final int common_ic_googleplayservices = 2131165268;
    }
    public static final class id {
        public static final int adjust_height = 2131230736;
        public static final int adjust_width = 2131230737;
        public static final int none = 2131230859;
        public static final int normal = 2131230860;
        public static final int wrap_content = 2131230949;
    }
    public static final class integer {
        public static final int google_play_services_version = 2131296260;
    }
    public static final class string {
        public static final int auth_google_play_services_client_facebook_display_name = 2131558426;
        public static final int auth_google_play_services_client_google_display_name = 2131558427;
        public static final int common_android_wear_notification_needs_update_text = 2131558438;
        public static final int common_android_wear_update_text = 2131558439;
        public static final int common_android_wear_update_title = 2131558440;
        public static final int common_google_play_services_api_unavailable_text = 2131558441;
        public static final int common_google_play_services_enable_button = 2131558442;
        public static final int common_google_play_services_enable_text = 2131558443;
        public static final int common_google_play_services_enable_title = 2131558444;
        public static final int common_google_play_services_error_notification_requested_by_msg = 2131558445;
        public static final int common_google_play_services_install_button = 2131558446;
        public static final int common_google_play_services_install_text_phone = 2131558447;
        public static final int common_google_play_services_install_text_tablet = 2131558448;
        public static final int common_google_play_services_install_title = 2131558449;
        public static final int common_google_play_services_invalid_account_text = 2131558450;
        public static final int common_google_play_services_invalid_account_title = 2131558451;
        public static final int common_google_play_services_needs_enabling_title = 2131558452;
        public static final int common_google_play_services_network_error_text = 2131558453;
        public static final int common_google_play_services_network_error_title = 2131558454;
        public static final int common_google_play_services_notification_needs_update_title = 2131558455;
        public static final int common_google_play_services_notification_ticker = 2131558456;
        public static final int common_google_play_services_sign_in_failed_text = 2131558457;
        public static final int common_google_play_services_sign_in_failed_title = 2131558458;
        public static final int common_google_play_services_unknown_issue = 2131558459;
        public static final int common_google_play_services_unsupported_text = 2131558460;
        public static final int common_google_play_services_unsupported_title = 2131558461;
        public static final int common_google_play_services_update_button = 2131558462;
        public static final int common_google_play_services_update_text = 2131558463;
        public static final int common_google_play_services_update_title = 2131558464;
        public static final int common_google_play_services_updating_text = 2131558465;
        public static final int common_google_play_services_updating_title = 2131558466;
        public static final int common_open_on_phone = 2131558467;
    }
    public static final class styleable {
        public static final int[] LoadingImageView = { 2130903096, 2130903142, 2130903143 };
        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
    }
}
