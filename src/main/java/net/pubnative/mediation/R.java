package net.pubnative.mediation;

/**
 * Resources map declaration for the PubNative mediation library.
 */
public final class R {
	private R() {}

	public static final class drawable {
		public static final int pubnative_button_cta_default = 2131165371;
		public static final int pubnative_cta_button = 2131165373;
		public static final int pubnative_feed_banner_grey_box = 2131165374;
		public static final int pubnative_ic_star_black = 2131165375;
		public static final int pubnative_ic_star_black_holo = 2131165376;
		public static final int pubnative_ic_star_half_black = 2131165377;
		public static final int pubnative_install_button = 2131165378;
		public static final int pubnative_interstitial_dark_grey_box = 2131165379;
		public static final int pubnative_interstitial_logo_bw = 2131165380;
		public static final int pubnative_interstitial_play_store_icon_small = 2131165381;
		public static final int pubnative_ratingbar_small_material = 2131165382;
		public static final int pubnative_circular_progress = 2131165372;
		public static final int pubnative_btn_unmute = 2131165370;
		public static final int pubnative_btn_learn_more = 2131165368;
		public static final int pubnative_btn_mute = 2131165369;
		public static final int play = 2131165367;
		public static final int pubnative_rounded_shape = 2131165383;
		public static final int pubnative_rounded_shape_gray = 2131165384;
		private drawable() {}
	}

	public static final class id {
		public static final int ic_context_icon = 2131230964;
		public static final int progressBar = 2131231110;
		public static final int pubnative_Feed_banner_loader = 2131231114;
		public static final int pn_interstitial_icon = 2131231103;
		public static final int pubnative_banner_ad = 2131231115;
		public static final int pubnative_banner_button = 2131231116;
		public static final int pubnative_banner_description = 2131231117;
		public static final int pubnative_banner_image = 2131231118;
		public static final int pubnative_banner_root_view = 2131231119;
		public static final int pubnative_banner_title = 2131231120;
		public static final int pubnative_banner_view = 2131231121;
		public static final int pubnative_feed_banner = 2131231122;
		public static final int pubnative_feed_banner_bannerImage = 2131231123;
		public static final int pubnative_feed_banner_button = 2131231124;
		public static final int pubnative_feed_banner_container = 2131231125;
		public static final int pubnative_feed_banner_description = 2131231126;
		public static final int pubnative_feed_banner_iconImage = 2131231127;
		public static final int pubnative_feed_banner_title = 2131231128;
		public static final int pubnative_interstitial_banner = 2131231130;
		public static final int pubnative_infeed_rating = 2131231129;
		public static final int pubnative_interstitial_company_logo = 2131231131;
		public static final int pubnative_interstitial_container = 2131231132;
		public static final int pubnative_interstitial_cta = 2131231133;
		public static final int pubnative_interstitial_data = 2131231134;
		public static final int pubnative_interstitial_description = 2131231135;
		public static final int pubnative_interstitial_rating = 2131231136;
		public static final int pubnative_interstitial_title = 2131231137;
		public static final int pubnative_text_container = 2131231138;
		public static final int banner = 2131230811;
		public static final int footer = 2131230936;
		public static final int surface = 2131231229;
		public static final int count_down = 2131230870;
		public static final int loader = 2131231005;
		public static final int loader_progress = 2131231007;
		public static final int loader_text = 2131231008;
		public static final int open = 2131231082;
		public static final int skip = 2131231196;
		public static final int player = 2131231102;
		public static final int tv_context_text = 2131231282;
		public static final int view_progress_bar = 2131231296;
		public static final int play = 2131231101;
		public static final int mute = 2131231051;
		public static final int view_progress_text = 2131231297;

		private id() {}
	}

	public static final class string {
		public static final int app_name = 2131623968;
		public static final int pubnative_interstitial_sponsored_text = 2131624096;
		public static final int action_settings = 2131623964;
		public static final int sponsored = 2131624112;

		private string() {}
	}

	public static final class color {
		public static final int pubnative_banner_btn_green = 2131034286;
		public static final int pubnative_banner_sponsored_purple = 2131034287;
		public static final int pubnative_infeed_black = 2131034288;
		public static final int pubnative_infeed_btn_green = 2131034289;
		public static final int pubnative_infeed_description = 2131034290;
		public static final int pubnative_infeed_sponsored_background_color = 2131034291;
		public static final int pubnative_infeed_sponsored_text_color = 2131034292;
		public static final int pubnative_infeed_title_color = 2131034293;
		public static final int pubnative_infeed_white = 2131034294;
		public static final int pubnative_interstitial_background = 2131034295;
		public static final int pubnative_interstitial_black = 2131034296;
		public static final int pubnative_interstitial_btn_green = 2131034297;
		public static final int pubnative_interstitial_white = 2131034301;
		public static final int pubnative_interstitial_dark_gray_semitransparent = 2131034298;
		public static final int pubnative_interstitial_shadow_dark = 2131034299;
		public static final int pubnative_interstitial_shadow_normal = 2131034300;
		private color() {}
	}

	public static final class layout {
		public static final int content_info_layout = 2131427366;
		public static final int pubnative_banner = 2131427439;
		public static final int pubnative_banner_phone = 2131427440;
		public static final int pubnative_banner_tablet = 2131427441;
		public static final int pubnative_feed_banner = 2131427442;
		public static final int pubnative_feed_video = 2131427443;
		public static final int pubnative_player = 2131427445;
		public static final int pubnative_player_count_down = 2131427446;
		public static final int pubnative_interstitial = 2131427444;
		public static final int pubnative_video = 2131427447;
		private layout() {}
	}

	public static final class style {
		public static final int ratingBarStyle = 2131690076;
		public static final int pubnative_interstitial_DailyInfoBox = 2131690072;
		public static final int pubnative_interstitial_DarkShadedTextStyle = 2131690073;
		public static final int pubnative_interstitial_DownloadButtonStyle = 2131690074;
		public static final int pubnative_interstitial_ShadedTextStyle = 2131690075;
		public static final int pubnative_infeed_description_background = 2131690071;
		private style() {}
	}
}
