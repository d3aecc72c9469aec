package net.pubnative.library.video;

public final class R {
    private R() {}

    public final static class drawable {
        public static final int play = 2131165367;
        public static final int pubnative_btn_learn_more = 2131165368;
        public static final int pubnative_btn_mute = 2131165369;
        public static final int pubnative_btn_unmute = 2131165370;
        public static final int pubnative_circular_progress = 2131165372;
        public static final int pubnative_rounded_shape = 2131165383;
        public static final int pubnative_rounded_shape_gray = 2131165384;
        private drawable() {}
    }

    public final static class id {
        public static final int banner = 2131230811;
        public static final int count_down = 2131230870;
        public static final int ic_context_icon = 2131230964;
        public static final int loader = 2131231005;
        public static final int loader_progress = 2131231007;
        public static final int loader_text = 2131231008;
        public static final int mute = 2131231051;
        public static final int open = 2131231082;
        public static final int play = 2131231101;
        public static final int player = 2131231102;
        public static final int skip = 2131231196;
        public static final int surface = 2131231229;
        public static final int tv_context_text = 2131231282;
        public static final int view_progress_bar = 2131231296;
        public static final int view_progress_text = 2131231297;
        private id() {}
    }

    public final static class layout {
        public static final int content_info_layout = 2131427366;
        public static final int pubnative_player = 2131427445;
        public static final int pubnative_player_count_down = 2131427446;
        public static final int pubnative_video = 2131427447;
        private layout() {}
    }

    public final static class string {
        public static final int action_settings = 2131623964;
        public static final int app_name = 2131623968;
        private string() {}
    }
}
