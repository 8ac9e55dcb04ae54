package com.zenvirix.floatsend;

public final class R {
    private R() { }

    public static final class id {
        private id() { }
        public static int progress = 2131231053;
        public static int tvHint = 2131231175;
        public static int rvContacts = 2131231069;
        public static int btnPickLocal = 2131230811;
        public static int tvFile = 2131231174;
        public static int btnPickRecent = 2131230812;
        public static int btnSend = 2131230815;
        public static int btnClose = 2131230808;
        public static int tvTitle = 2131231181;
        public static int tvSubtitle = 2131231180;
        public static int vDot = 2131231187;
        public static int tvStatus = 2131231179;
        public static int tvMark = 2131231176;
        public static int btnOverlay = 2131230810;
        public static int btnStop = 2131230816;
        public static int btnVoicePool = 2131230819;
        public static int tvSelectedAccount = 2131231177;
        public static int tvAccount = 2131231173;
        public static int btnRefreshAccounts = 2131230814;
        public static int rvWecomAccounts = 2131231071;
        public static int progressAccounts = 2131231054;
        public static int btnRefresh = 2131230813;
        public static int btnUpload = 2131230818;
        public static int btnSyncChat = 2131230817;
        public static int tvSelectedVoice = 2131231178;
        public static int btnImportPool = 2131230809;
        public static int rvChatVoices = 2131231068;
        public static int rvVoices = 2131231070;
        public static int busyMask = 2131230820;
    }

    public static final class layout {
        private layout() { }
        public static int activity_main = 2131427356;
        public static int activity_send = 2131427357;
        public static int activity_voice_pool = 2131427358;
        public static int floating_ball = 2131427375;
        public static int item_row = 2131427378;
    }

    public static final class string {
        private string() { }
        public static int app_name = 2131689509;
        public static int main_title = 2131689581;
        public static int main_accounts_section = 2131689580;
        public static int setup_hint = 2131689690;
        public static int device_agent_notice = 2131689536;
        public static int account_not_selected = 2131689499;
        public static int accounts_empty = 2131689507;
        public static int btn_refresh_accounts = 2131689517;
        public static int btn_voice_pool = 2131689520;
        public static int send_title = 2131689688;
        public static int send_action = 2131689679;
        public static int send_close = 2131689680;
        public static int send_contacts_section = 2131689681;
        public static int contacts_empty = 2131689534;
        public static int contact_pick_hint = 2131689533;
        public static int btn_start = 2131689518;
        public static int btn_stop = 2131689519;
        public static int account_selected = 2131689505;
        public static int overlay_need = 2131689666;
        public static int account_removed = 2131689504;
        public static int account_online = 2131689502;
        public static int account_offline = 2131689500;
        public static int account_unavailable = 2131689506;
        public static int account_offline_cleared = 2131689501;
        public static int account_picked = 2131689503;
        public static int voice_pool_title = 2131689722;
        public static int voice_pool_import = 2131689708;
        public static int voice_pool_upload = 2131689723;
        public static int voice_pool_sync_chat = 2131689719;
        public static int voice_pool_close = 2131689704;
        public static int voice_pool_hint = 2131689707;
        public static int voice_pool_picked = 2131689715;
        public static int voice_pool_selected = 2131689717;
        public static int voice_source_chat = 2131689727;
        public static int voice_source_upload = 2131689728;
        public static int voice_subtitle_chat = 2131689729;
        public static int voice_subtitle_pool = 2131689730;
        public static int voice_pool_empty = 2131689706;
        public static int voice_pool_chat_empty = 2131689702;
        public static int voice_pool_chat_title = 2131689703;
        public static int voice_pool_contacts_title = 2131689705;
        public static int voice_pool_list_title = 2131689712;
        public static int voice_meta = 2131689699;
        public static int voice_meta_detail = 2131689700;
        public static int voice_meta_pool = 2131689701;
        public static int voice_pool_import_ok = 2131689711;
        public static int voice_pool_import_fail = 2131689709;
        public static int voice_pool_sync_ok = 2131689721;
        public static int voice_pool_sync_fail = 2131689720;
        public static int voice_pool_upload_ok = 2131689725;
        public static int voice_pool_upload_fail = 2131689724;
        public static int voice_pool_pick_first = 2131689714;
        public static int voice_pool_sent = 2131689718;
        public static int voice_pool_refresh = 2131689716;
        public static int voice_pool_import_need_chat = 2131689710;
        public static int voice_pool_load_fail = 2131689713;
        public static int voice_pool_voice_invalid = 2131689726;
        public static int refresh_accounts_first = 2131689674;
        public static int load_accounts_fail = 2131689562;
        public static int load_contacts_fail = 2131689563;
        public static int err_load_pool = 2131689540;
        public static int err_load_contacts = 2131689539;
        public static int err_upload = 2131689543;
        public static int err_import = 2131689538;
        public static int err_sync_start = 2131689542;
        public static int sending_as = 2131689689;
        public static int target_picked = 2131689698;
        public static int file_picked = 2131689549;
        public static int float_long_press_pool = 2131689552;
        public static int item_selected_mark = 2131689560;
        public static int float_ball_label = 2131689550;
        public static int float_channel_name = 2131689551;
        public static int float_notification_title = 2131689555;
        public static int float_notification_text = 2131689554;
        public static int float_started = 2131689556;
        public static int float_stopped = 2131689557;
        public static int float_notification_no_account = 2131689553;
        public static int send_pick_local = 2131689686;
        public static int send_pick_media = 2131689687;
        public static int send_ok_default = 2131689685;
        public static int send_fail = 2131689682;
        public static int err_send = 2131689541;
        public static int send_file_none = 2131689683;
        public static int send_need_account = 2131689684;
        public static int pick_file_first = 2131689673;
        public static int pick_contact_first = 2131689672;
        public static int err_generic = 2131689537;
        public static int client_key = 2131689532;
        public static int status_ok = 2131689696;
        public static int status_fail = 2131689695;
        public static int status_unknown = 2131689697;
        public static int status_checking = 2131689694;
        public static int default_server = 2131689535;
    }

    public static final class style {
        private style() { }
        public static int Theme_WeComFloatSend = 2131755637;
        public static int Theme_WeComFloatSend_Dialog = 2131755638;
        public static int Widget_WeCom_Button_Primary = 2131756131;
        public static int Widget_WeCom_Button_Secondary = 2131756132;
        public static int Widget_WeCom_Button_Ghost = 2131756130;
        public static int Text_WeCom_Title = 2131755414;
        public static int Text_WeCom_Section = 2131755413;
        public static int Text_WeCom_Body = 2131755411;
        public static int Text_WeCom_Caption = 2131755412;
    }

    public static final class color {
        private color() { }
        public static int brand = 2131034145;
        public static int brand_dark = 2131034146;
        public static int brand_soft = 2131034147;
        public static int on_brand = 2131034873;
        public static int ink = 2131034215;
        public static int ink_secondary = 2131034217;
        public static int ink_muted = 2131034216;
        public static int surface = 2131034891;
        public static int surface_card = 2131034892;
        public static int stroke = 2131034890;
        public static int ok_bg = 2131034871;
        public static int ok_fg = 2131034872;
        public static int err_bg = 2131034204;
        public static int err_fg = 2131034205;
        public static int warn_bg = 2131034901;
        public static int warn_fg = 2131034902;
        public static int info_bg = 2131034213;
        public static int info_fg = 2131034214;
        public static int selected_bg = 2131034888;
        public static int selected_stroke = 2131034889;
        public static int ic_launcher_background = 2131034212;
    }

    public static final class drawable {
        private drawable() { }
        public static int bg_card = 2131165311;
        public static int bg_list_item = 2131165313;
        public static int bg_brand_chip = 2131165310;
        public static int bg_banner_ok = 2131165308;
        public static int bg_banner_err = 2131165306;
        public static int bg_banner_warn = 2131165309;
        public static int bg_banner_info = 2131165307;
        public static int bg_dialog_panel = 2131165312;
        public static int dot_ok = 2131165328;
        public static int dot_err = 2131165327;
        public static int ball_bg = 2131165305;
        public static int ic_launcher = 2131165339;
    }

    public static final class dimen {
        private dimen() { }
        public static int space_xs = 2131100443;
        public static int space_sm = 2131100442;
        public static int space_md = 2131100441;
        public static int space_lg = 2131100440;
        public static int radius_sm = 2131100439;
        public static int radius_md = 2131100438;
        public static int radius_lg = 2131100437;
        public static int btn_height = 2131099730;
    }

    public static final class mipmap {
        private mipmap() { }
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558402;
        public static int ic_launcher_foreground = 2131558401;
    }
}
