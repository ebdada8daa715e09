package com.almeren.client.sdk;

public final class R {
	public static final class attr {
		public static int adSize = com.almeren.client.android.persistent.R.attr.adSize;
		public static int adSizes = com.almeren.client.android.persistent.R.attr.adSizes;
		public static int adUnitId = com.almeren.client.android.persistent.R.attr.adUnitId;
		public static int buttonSize = com.almeren.client.android.persistent.R.attr.buttonSize;
		public static int circleCrop = com.almeren.client.android.persistent.R.attr.circleCrop;
		public static int colorScheme = com.almeren.client.android.persistent.R.attr.colorScheme;
		public static int imageAspectRatio = com.almeren.client.android.persistent.R.attr.imageAspectRatio;
		public static int imageAspectRatioAdjust = com.almeren.client.android.persistent.R.attr.imageAspectRatioAdjust;
		public static int scopeUris = com.almeren.client.android.persistent.R.attr.scopeUris;
	}

	public static final class color {
		public static int common_google_signin_btn_text_dark = com.almeren.client.android.persistent.R.color.common_google_signin_btn_text_dark;
		public static int common_google_signin_btn_text_dark_default = com.almeren.client.android.persistent.R.color.common_google_signin_btn_text_dark_default;
		public static int common_google_signin_btn_text_dark_disabled = com.almeren.client.android.persistent.R.color.common_google_signin_btn_text_dark_disabled;
		public static int common_google_signin_btn_text_dark_focused = com.almeren.client.android.persistent.R.color.common_google_signin_btn_text_dark_focused;
		public static int common_google_signin_btn_text_dark_pressed = com.almeren.client.android.persistent.R.color.common_google_signin_btn_text_dark_pressed;
		public static int common_google_signin_btn_text_light = com.almeren.client.android.persistent.R.color.common_google_signin_btn_text_light;
		public static int common_google_signin_btn_text_light_default = com.almeren.client.android.persistent.R.color.common_google_signin_btn_text_light_default;
		public static int common_google_signin_btn_text_light_disabled = com.almeren.client.android.persistent.R.color.common_google_signin_btn_text_light_disabled;
		public static int common_google_signin_btn_text_light_focused = com.almeren.client.android.persistent.R.color.common_google_signin_btn_text_light_focused;
		public static int common_google_signin_btn_text_light_pressed = com.almeren.client.android.persistent.R.color.common_google_signin_btn_text_light_pressed;
	}

	public static final class drawable {
		public static int common_full_open_on_phone = com.almeren.client.android.persistent.R.drawable.common_full_open_on_phone;
		public static int common_google_signin_btn_icon_dark = com.almeren.client.android.persistent.R.drawable.common_google_signin_btn_icon_dark;
		public static int common_google_signin_btn_icon_dark_disabled = com.almeren.client.android.persistent.R.drawable.common_google_signin_btn_icon_dark_disabled;
		public static int common_google_signin_btn_icon_dark_focused = com.almeren.client.android.persistent.R.drawable.common_google_signin_btn_icon_dark_focused;
		public static int common_google_signin_btn_icon_dark_normal = com.almeren.client.android.persistent.R.drawable.common_google_signin_btn_icon_dark_normal;
		public static int common_google_signin_btn_icon_dark_pressed = com.almeren.client.android.persistent.R.drawable.common_google_signin_btn_icon_dark_pressed;
		public static int common_google_signin_btn_icon_light = com.almeren.client.android.persistent.R.drawable.common_google_signin_btn_icon_light;
		public static int common_google_signin_btn_icon_light_disabled = com.almeren.client.android.persistent.R.drawable.common_google_signin_btn_icon_light_disabled;
		public static int common_google_signin_btn_icon_light_focused = com.almeren.client.android.persistent.R.drawable.common_google_signin_btn_icon_light_focused;
		public static int common_google_signin_btn_icon_light_normal = com.almeren.client.android.persistent.R.drawable.common_google_signin_btn_icon_light_normal;
		public static int common_google_signin_btn_icon_light_pressed = com.almeren.client.android.persistent.R.drawable.common_google_signin_btn_icon_light_pressed;
		public static int common_google_signin_btn_text_dark = com.almeren.client.android.persistent.R.drawable.common_google_signin_btn_text_dark;
		public static int common_google_signin_btn_text_dark_disabled = com.almeren.client.android.persistent.R.drawable.common_google_signin_btn_text_dark_disabled;
		public static int common_google_signin_btn_text_dark_focused = com.almeren.client.android.persistent.R.drawable.common_google_signin_btn_text_dark_focused;
		public static int common_google_signin_btn_text_dark_normal = com.almeren.client.android.persistent.R.drawable.common_google_signin_btn_text_dark_normal;
		public static int common_google_signin_btn_text_dark_pressed = com.almeren.client.android.persistent.R.drawable.common_google_signin_btn_text_dark_pressed;
		public static int common_google_signin_btn_text_light = com.almeren.client.android.persistent.R.drawable.common_google_signin_btn_text_light;
		public static int common_google_signin_btn_text_light_disabled = com.almeren.client.android.persistent.R.drawable.common_google_signin_btn_text_light_disabled;
		public static int common_google_signin_btn_text_light_focused = com.almeren.client.android.persistent.R.drawable.common_google_signin_btn_text_light_focused;
		public static int common_google_signin_btn_text_light_normal = com.almeren.client.android.persistent.R.drawable.common_google_signin_btn_text_light_normal;
		public static int common_google_signin_btn_text_light_pressed = com.almeren.client.android.persistent.R.drawable.common_google_signin_btn_text_light_pressed;
	}

	public static final class id {
		public static int adjust_height = com.almeren.client.android.persistent.R.id.adjust_height;
		public static int adjust_width = com.almeren.client.android.persistent.R.id.adjust_width;
		public static int auto = com.almeren.client.android.persistent.R.id.auto;
		public static int dark = com.almeren.client.android.persistent.R.id.dark;
		public static int icon_only = com.almeren.client.android.persistent.R.id.icon_only;
		public static int light = com.almeren.client.android.persistent.R.id.light;
		public static int none = com.almeren.client.android.persistent.R.id.none;
		public static int standard = com.almeren.client.android.persistent.R.id.standard;
		public static int wide = com.almeren.client.android.persistent.R.id.wide;
	}

	public static final class integer {
		public static int google_play_services_version = com.almeren.client.android.persistent.R.integer.google_play_services_version;
	}

	public static final class string {
		public static int accept = com.almeren.client.android.persistent.R.string.accept;
		public static int app_name = com.almeren.client.android.persistent.R.string.app_name;
		public static int common_google_play_services_enable_button = com.almeren.client.android.persistent.R.string.common_google_play_services_enable_button;
		public static int common_google_play_services_enable_text = com.almeren.client.android.persistent.R.string.common_google_play_services_enable_text;
		public static int common_google_play_services_enable_title = com.almeren.client.android.persistent.R.string.common_google_play_services_enable_title;
		public static int common_google_play_services_install_button = com.almeren.client.android.persistent.R.string.common_google_play_services_install_button;
		public static int common_google_play_services_install_text = com.almeren.client.android.persistent.R.string.common_google_play_services_install_text;
		public static int common_google_play_services_install_title = com.almeren.client.android.persistent.R.string.common_google_play_services_install_title;
		public static int common_google_play_services_notification_ticker = com.almeren.client.android.persistent.R.string.common_google_play_services_notification_ticker;
		public static int common_google_play_services_unknown_issue = com.almeren.client.android.persistent.R.string.common_google_play_services_unknown_issue;
		public static int common_google_play_services_unsupported_text = com.almeren.client.android.persistent.R.string.common_google_play_services_unsupported_text;
		public static int common_google_play_services_update_button = com.almeren.client.android.persistent.R.string.common_google_play_services_update_button;
		public static int common_google_play_services_update_text = com.almeren.client.android.persistent.R.string.common_google_play_services_update_text;
		public static int common_google_play_services_update_title = com.almeren.client.android.persistent.R.string.common_google_play_services_update_title;
		public static int common_google_play_services_updating_text = com.almeren.client.android.persistent.R.string.common_google_play_services_updating_text;
		public static int common_google_play_services_wear_update_text = com.almeren.client.android.persistent.R.string.common_google_play_services_wear_update_text;
		public static int common_open_on_phone = com.almeren.client.android.persistent.R.string.common_open_on_phone;
		public static int common_signin_button_text = com.almeren.client.android.persistent.R.string.common_signin_button_text;
		public static int common_signin_button_text_long = com.almeren.client.android.persistent.R.string.common_signin_button_text_long;
		public static int create_calendar_message = com.almeren.client.android.persistent.R.string.create_calendar_message;
		public static int create_calendar_title = com.almeren.client.android.persistent.R.string.create_calendar_title;
		public static int debug_menu_ad_information = com.almeren.client.android.persistent.R.string.debug_menu_ad_information;
		public static int debug_menu_creative_preview = com.almeren.client.android.persistent.R.string.debug_menu_creative_preview;
		public static int debug_menu_title = com.almeren.client.android.persistent.R.string.debug_menu_title;
		public static int debug_menu_troubleshooting = com.almeren.client.android.persistent.R.string.debug_menu_troubleshooting;
		public static int decline = com.almeren.client.android.persistent.R.string.decline;
		public static int store_picture_message = com.almeren.client.android.persistent.R.string.store_picture_message;
		public static int store_picture_title = com.almeren.client.android.persistent.R.string.store_picture_title;
	}

	public static final class style {
		public static int Theme_IAPTheme = com.almeren.client.android.persistent.R.style.Theme_IAPTheme;

	}

	public static final class styleable {
		public static int[] AdsAttrs = com.almeren.client.android.persistent.R.styleable.AdsAttrs;
		public static int AdsAttrs_adSize = com.almeren.client.android.persistent.R.styleable.AdsAttrs_adSize;
		public static int AdsAttrs_adSizes = com.almeren.client.android.persistent.R.styleable.AdsAttrs_adSizes;
		public static int AdsAttrs_adUnitId = com.almeren.client.android.persistent.R.styleable.AdsAttrs_adUnitId;
		public static int[] LoadingImageView = com.almeren.client.android.persistent.R.styleable.LoadingImageView;
		public static int LoadingImageView_circleCrop = com.almeren.client.android.persistent.R.styleable.LoadingImageView_circleCrop;
		public static int LoadingImageView_imageAspectRatio = com.almeren.client.android.persistent.R.styleable.LoadingImageView_imageAspectRatio;
		public static int LoadingImageView_imageAspectRatioAdjust = com.almeren.client.android.persistent.R.styleable.LoadingImageView_imageAspectRatioAdjust;
		public static int[] SignInButton = com.almeren.client.android.persistent.R.styleable.SignInButton;
		public static int SignInButton_buttonSize = com.almeren.client.android.persistent.R.styleable.SignInButton_buttonSize;
		public static int SignInButton_colorScheme = com.almeren.client.android.persistent.R.styleable.SignInButton_colorScheme;
		public static int SignInButton_scopeUris = com.almeren.client.android.persistent.R.styleable.SignInButton_scopeUris;
	}
}
