package uk.dravifen.glucose.healthbridge;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher = 2131165277;
    }

    public static final class id {
        private id() {}

        public static int btnBack = 2131230785;
        public static int btnClose = 2131230786;
        public static int btnGrant = 2131230787;
        public static int btnHealthSync = 2131230788;
        public static int btnRetry = 2131230789;
        public static int btnSettings = 2131230790;
        public static int btnSyncNow = 2131230791;
        public static int errorPanel = 2131230809;
        public static int etClientId = 2131230810;
        public static int etSecret = 2131230811;
        public static int progress = 2131230842;
        public static int progressBar = 2131230843;
        public static int switchLive = 2131230877;
        public static int tvAvailability = 2131230902;
        public static int tvBackfill = 2131230903;
        public static int tvLastSync = 2131230904;
        public static int tvLiveState = 2131230905;
        public static int tvPermissions = 2131230906;
        public static int tvRationale = 2131230907;
        public static int tvReport = 2131230908;
        public static int tvToken = 2131230909;
        public static int webView = 2131230919;
    }

    public static final class layout {
        private layout() {}

        public static int activity_health_sync = 2131427356;
        public static int activity_rationale = 2131427357;
        public static int activity_web = 2131427358;
        public static int dialog_settings = 2131427360;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131492892;
        public static int btn_back_to_app = 2131492893;
        public static int btn_grant = 2131492894;
        public static int btn_health_sync = 2131492895;
        public static int btn_retry = 2131492896;
        public static int btn_settings = 2131492897;
        public static int btn_sync_now = 2131492898;
        public static int chooser_title = 2131492906;
        public static int download_started = 2131492907;
        public static int health_sync_short = 2131492908;
        public static int health_sync_title = 2131492909;
        public static int live_caveat = 2131492910;
        public static int live_label = 2131492911;
        public static int load_error_body = 2131492912;
        public static int load_error_title = 2131492913;
        public static int no_app_for_link = 2131492914;
        public static int notification_channel_live = 2131492915;
        public static int notification_channel_live_desc = 2131492916;
        public static int notification_stop = 2131492917;
        public static int notification_text = 2131492918;
        public static int notification_title = 2131492919;
        public static int permissions_title = 2131492920;
        public static int rationale_body = 2131492921;
        public static int rationale_close = 2131492922;
        public static int rationale_title = 2131492923;
        public static int report_title = 2131492924;
        public static int settings_body = 2131492926;
        public static int settings_cancel = 2131492927;
        public static int settings_clear = 2131492928;
        public static int settings_id = 2131492929;
        public static int settings_save = 2131492930;
        public static int settings_secret = 2131492931;
        public static int settings_title = 2131492932;
        public static int status_title = 2131492934;
    }

    public static final class style {
        private style() {}

        public static int Theme_HealthBridge = 2131558666;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 2131689472;
        public static int file_paths = 2131689473;
        public static int shortcuts = 2131689474;
    }
}
