package com.mellatix.displaypolposhtml;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2131034145;
        public static int purple_200 = 2131035043;
        public static int purple_500 = 2131035044;
        public static int purple_700 = 2131035045;
        public static int red = 2131035046;
        public static int teal_200 = 2131035059;
        public static int teal_700 = 2131035060;
        public static int white = 2131035063;

        private color() {
        }
    }

    public static final class drawable {
        public static int button_cancel_bg = 2131165314;
        public static int button_save_bg = 2131165315;
        public static int edit_text_bg = 2131165321;
        public static int ic_launcher_background = 2131165334;
        public static int ic_launcher_foreground = 2131165335;
        public static int menu_gradient_bg = 2131165367;
        public static int menu_header_bg = 2131165368;
        public static int status_indicator = 2131165420;

        private drawable() {
        }
    }

    public static final class id {
        public static int btnAction1 = 2131230822;
        public static int btnAction2 = 2131230823;
        public static int btnAction3 = 2131230824;
        public static int btnBackToMain = 2131230825;
        public static int btnBackToSettings = 2131230826;
        public static int btnCancel = 2131230827;
        public static int btnCheckStatus = 2131230828;
        public static int btnConnect = 2131230829;
        public static int btnDisableAdmin = 2131230830;
        public static int btnDisconnect = 2131230831;
        public static int btnEnableAdmin = 2131230832;
        public static int btnExitKiosk = 2131230833;
        public static int btnExitLockScreen = 2131230834;
        public static int btnGoToApp = 2131230835;
        public static int btnGoToKiosk = 2131230836;
        public static int btnLockScreen = 2131230837;
        public static int btnOk = 2131230838;
        public static int btnServerSetting = 2131230839;
        public static int btnShowToast = 2131230840;
        public static int btnSocketSetting = 2131230841;
        public static int btnStartKiosk = 2131230842;
        public static int btnStopKiosk = 2131230843;
        public static int cbAutoConnect = 2131230848;
        public static int checkAutoConnect = 2131230856;
        public static int etAdsInterval = 2131230927;
        public static int etApiKey = 2131230928;
        public static int etMerchantName = 2131230929;
        public static int etPin = 2131230930;
        public static int etPosName = 2131230931;
        public static int etServerIp = 2131230932;
        public static int etServerPort = 2131230933;
        public static int etServerUrl = 2131230934;
        public static int etSlidingInterval = 2131230935;
        public static int folderRecyclerView = 2131230952;
        public static int imageRecyclerView = 2131230979;
        public static int imageView = 2131230980;
        public static int img_down = 2131230981;
        public static int img_left = 2131230982;
        public static int img_right = 2131230983;
        public static int img_up = 2131230984;
        public static int menuContainer = 2131231031;
        public static int statusIndicator = 2131231194;
        public static int textureView = 2131231232;
        public static int tvCapabilities = 2131231253;
        public static int tvConnectionStatus = 2131231254;
        public static int tvDialogMessage = 2131231255;
        public static int tvDialogTitle = 2131231256;
        public static int tvInstructions = 2131231257;
        public static int tvKioskStatus = 2131231258;
        public static int tvMessage = 2131231259;
        public static int tvMode = 2131231260;
        public static int tvStatus = 2131231261;
        public static int webView = 2131231277;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_app = 2131427356;
        public static int activity_device_admin = 2131427357;
        public static int activity_main = 2131427358;
        public static int activity_main2 = 2131427359;
        public static int dialog_exit_kiosk = 2131427376;
        public static int dialog_server_settings = 2131427377;
        public static int dialog_socket_setting = 2131427378;
        public static int image_item = 2131427379;
        public static int item_image = 2131427382;
        public static int item_video = 2131427383;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int app_icon = 2131558400;
        public static int ic_launcher = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131689500;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_DisplayPolPosHtml = 2131755627;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
        public static int device_admin_receiver = 2131886082;
        public static int network_security_config = 2131886087;

        private xml() {
        }
    }
}
