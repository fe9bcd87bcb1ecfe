package com.melsanix.mobile;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int ink = 2130903052;
        public static int paper = 2130903056;
        public static int splash_bg = 2130903059;
        public static int ic_launcher_background = 2130903051;
    }

    public static final class drawable {
        private drawable() {}
        public static int logo_melsanix = 2131034211;
        public static int splash_icon_empty = 2131034301;
        public static int ic_notif_liked = 2131034204;
        public static int ic_notif_like = 2131034203;
        public static int ic_notif_prev = 2131034208;
        public static int ic_notif_next = 2131034205;
        public static int ic_notif_pause = 2131034206;
        public static int ic_notif_play = 2131034207;
        public static int ic_stat_music = 2131034209;
        public static int splash_logo = 2131034302;
    }

    public static final class id {
        private id() {}
        public static int player_view = 2131165316;
    }

    public static final class string {
        private string() {}
        public static int source_bilibili = 2131493026;
        public static int app_name = 2131492865;
        public static int nav_me = 2131493015;
        public static int nav_home = 2131493014;
        public static int nav_search = 2131493016;
        public static int playback_channel_name = 2131493021;
        public static int playback_channel_desc = 2131493020;
        public static int now_playing = 2131493019;
    }

    public static final class layout {
        private layout() {}
        public static int bili_player_view = 2131296256;
    }

    public static final class style {
        private style() {}
        public static int Theme_Melsanix_Splash = 2131558454;
        public static int Theme_MelsanixMobile = 2131558455;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131689472;
        public static int network_security_config = 2131689473;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131361792;
        public static int ic_launcher_round = 2131361794;
        public static int ic_launcher_foreground = 2131361793;
    }
}
