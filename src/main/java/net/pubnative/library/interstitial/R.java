package net.pubnative.library.interstitial;

public final class R {
    private R() {}

    public static final class color {
        public static final int pubnative_interstitial_background = 2131034295;
        public static final int pubnative_interstitial_black = 2131034296;
        public static final int pubnative_interstitial_btn_green = 2131034297;
        public static final int pubnative_interstitial_dark_gray_semitransparent = 2131034298;
        public static final int pubnative_interstitial_shadow_dark = 2131034299;
        public static final int pubnative_interstitial_shadow_normal = 2131034300;
        public static final int pubnative_interstitial_white = 2131034301;
        private color() {}
    }

    public static final class drawable {
        public static final int pubnative_ic_star_black = 2131165375;
        public static final int pubnative_ic_star_black_holo = 2131165376;
        public static final int pubnative_ic_star_half_black = 2131165377;
        public static final int pubnative_interstitial_dark_grey_box = 2131165379;
        public static final int pubnative_interstitial_logo_bw = 2131165380;
        public static final int pubnative_interstitial_play_store_icon_small = 2131165381;
        public static final int pubnative_ratingbar_small_material = 2131165382;
        private drawable() {}
    }

    public static final class id {
        public static final int ic_context_icon = 2131230964;
		public static final int pn_interstitial_icon = 2131231103;
		public static final int pubnative_interstitial_banner = 2131231130;
        public static final int pubnative_interstitial_company_logo = 2131231131;
        public static final int pubnative_interstitial_container = 2131231132;
        public static final int pubnative_interstitial_cta = 2131231133;
        public static final int pubnative_interstitial_data = 2131231134;
        public static final int pubnative_interstitial_description = 2131231135;
        public static final int pubnative_interstitial_rating = 2131231136;
		public static final int pubnative_interstitial_title = 2131231137;
        public static final int tv_context_text = 2131231282;

        private id() {}
    }

    public static final class layout {
        public static final int content_info_layout = 2131427366;
        public static final int pubnative_interstitial = 2131427444;

        private layout() {}
    }

    public static final class string {
        public static final int app_name = 2131623968;
        public static final int pubnative_interstitial_sponsored_text = 2131624096;
        private string() {}
    }

	public static final class style {
		public static final int ratingBarStyle = 2131690076;
		public static final int pubnative_interstitial_DailyInfoBox = 2131690072;
        public static final int pubnative_interstitial_DarkShadedTextStyle = 2131690073;
        public static final int pubnative_interstitial_DownloadButtonStyle = 2131690074;
        public static final int pubnative_interstitial_ShadedTextStyle = 2131690075;

		private style() {}
	}
}
