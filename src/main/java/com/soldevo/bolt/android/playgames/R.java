package com.soldevo.bolt.android.playgames;

public final class R {

    public static final class attr {
        public static final int imageAspectRatioAdjust = 2130772151;
        public static final int imageAspectRatio = 2130772152;
        public static final int circleCrop = 2130772153;
        public static final int buttonSize = 2130772177;
        public static final int colorScheme = 2130772178;
        public static final int scopeUris = 2130772179;
    }

    public static final class color {
        public static final int common_google_signin_btn_text_dark_default = 2131361793;
        public static final int common_google_signin_btn_text_dark_disabled = 2131361794;
        public static final int common_google_signin_btn_text_dark_focused = 2131361795;
        public static final int common_google_signin_btn_text_dark_pressed = 2131361796;
        public static final int common_google_signin_btn_text_light_default = 2131361797;
        public static final int common_google_signin_btn_text_light_disabled = 2131361798;
        public static final int common_google_signin_btn_text_light_focused = 2131361799;
        public static final int common_google_signin_btn_text_light_pressed = 2131361800;
        public static final int common_google_signin_btn_tint = 2131361925;
        public static final int common_google_signin_btn_text_dark = 2131361923;
        public static final int common_google_signin_btn_text_light = 2131361924;
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837621;
        public static final int common_google_signin_btn_icon_dark = 2130837622;
        public static final int common_google_signin_btn_icon_dark_focused = 2130837623;
        public static final int common_google_signin_btn_icon_dark_normal = 2130837624;
        public static final int common_google_signin_btn_icon_dark_normal_background = 2130837625;
        public static final int common_google_signin_btn_icon_disabled = 2130837626;
        public static final int common_google_signin_btn_icon_light = 2130837627;
        public static final int common_google_signin_btn_icon_light_focused = 2130837628;
        public static final int common_google_signin_btn_icon_light_normal = 2130837629;
        public static final int common_google_signin_btn_icon_light_normal_background = 2130837630;
        public static final int common_google_signin_btn_text_dark = 2130837631;
        public static final int common_google_signin_btn_text_dark_focused = 2130837632;
        public static final int common_google_signin_btn_text_dark_normal = 2130837633;
        public static final int common_google_signin_btn_text_dark_normal_background = 2130837634;
        public static final int common_google_signin_btn_text_disabled = 2130837635;
        public static final int common_google_signin_btn_text_light = 2130837636;
        public static final int common_google_signin_btn_text_light_focused = 2130837637;
        public static final int common_google_signin_btn_text_light_normal = 2130837638;
        public static final int common_google_signin_btn_text_light_normal_background = 2130837639;
        public static final int googleg_disabled_color_18 = 2130837641;
        public static final int googleg_standard_color_18 = 2130837642;
    }

    public static final class id {
        public static final int none = 2131427348;
        public static final int adjust_width = 2131427364;
        public static final int adjust_height = 2131427363;
        public static final int auto = 2131427373;
        public static final int dark = 2131427374;
        public static final int icon_only = 2131427370;
        public static final int light = 2131427375;
        public static final int standard = 2131427371;
        public static final int wide = 2131427372;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131492867;
    }

    public static final class string {
        public static final int common_google_play_services_enable_button = 2131099690;
        public static final int common_google_play_services_enable_text = 2131099691;
        public static final int common_google_play_services_enable_title = 2131099692;
        public static final int common_google_play_services_install_button = 2131099693;
        public static final int common_google_play_services_install_text = 2131099694;
        public static final int common_google_play_services_install_title = 2131099695;
        public static final int common_google_play_services_notification_ticker = 2131099697;
        public static final int common_google_play_services_unknown_issue = 2131099698;
        public static final int common_google_play_services_unsupported_text = 2131099699;
        public static final int common_google_play_services_update_button = 2131099700;
        public static final int common_google_play_services_update_text = 2131099701;
        public static final int common_google_play_services_update_title = 2131099702;
        public static final int common_google_play_services_updating_text = 2131099703;
        public static final int common_google_play_services_wear_update_text = 2131099704;
        public static final int common_open_on_phone = 2131099705;
        public static final int common_signin_button_text = 2131099706;
        public static final int common_signin_button_text_long = 2131099707;
    }

    public static final class styleable {
        public static final int[] LoadingImageView = new int[] { 2130772151, 2130772152, 2130772153 };
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_circleCrop = 2;
        public static final int[] SignInButton = new int[] { 2130772177, 2130772178, 2130772179 };
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }
}
