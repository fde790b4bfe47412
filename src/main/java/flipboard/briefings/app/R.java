package flipboard.briefings.app;

public final class R {
    private R() {}

    public static final class anim {
        public static int enter_from_bottom_partly = 2130771996;

        public static int enter_from_left = 2130771997;

        public static int enter_from_right = 2130771998;

        public static int exit_to_left = 2130771999;

        public static int exit_to_right = 2130772000;

        public static int exit_to_top = 2130772001;

        public static int home_zeropage_fade_in = 2130772005;

        public static int home_zeropage_fade_out = 2130772006;

        public static int nothing_bottom = 2130772028;

        public static int settings_fade_in = 2130772029;

        public static int settings_fade_out = 2130772030;

        private anim() {}
    }

    public static final class bool {
        public static int is_tablet = 2131034119;

        private bool() {}
    }

    public static final class color {
        public static int br_app_icon_adaptive_bg_color = 2131099693;

        public static int gray_medium = 2131099828;

        public static int intro_screen_fine_print = 2131099842;

        public static int text_normal = 2131100580;

        public static int text_red = 2131100584;

        public static int text_white = 2131100588;

        public static int topic_business = 2131100598;

        public static int topic_celebrity = 2131100599;

        public static int topic_entertainment = 2131100600;

        public static int topic_food = 2131100601;

        public static int topic_news = 2131100602;

        public static int topic_science = 2131100603;

        public static int topic_sports = 2131100604;

        public static int topic_style = 2131100605;

        public static int topic_technology = 2131100606;

        public static int topic_top_video = 2131100607;

        public static int topic_travel = 2131100608;

        public static int white = 2131100619;

        private color() {}
    }

    public static final class dimen {
        public static int activity_horizontal_margin = 2131165280;

        public static int activity_vertical_margin = 2131165281;

        public static int button_text_size = 2131165312;

        public static int homescreen_cover_header_title_offset = 2131165497;

        public static int homescreen_cover_height = 2131165498;

        public static int homescreen_cover_min_height = 2131165499;

        public static int homescreen_header_elevation = 2131165500;

        public static int homescreen_item_spacing_phone = 2131165501;

        public static int homescreen_item_spacing_tablet = 2131165502;

        public static int homescreen_last_item_margin = 2131165503;

        public static int homescreen_section_header_margin_bottom = 2131165504;

        public static int homescreen_section_header_margin_top = 2131165505;

        public static int intro_screen_color_bar_gradient_height = 2131165509;

        public static int intro_screen_color_bar_height = 2131165510;

        public static int intro_screen_logo_margin_top = 2131165511;

        public static int intro_screen_start_reading_margin_bottom = 2131165512;

        public static int intro_screen_text_size_description = 2131165513;

        public static int intro_screen_text_size_fine_print = 2131165514;

        public static int intro_screen_text_size_get_started = 2131165515;

        public static int min_velocity_x_for_launching_home = 2131165951;

        public static int profile_feedback_height = 2131166202;

        public static int profile_popup_space = 2131166204;

        public static int search_bar_text_size_large = 2131166219;

        public static int search_bar_text_size_normal = 2131166220;

        public static int system_status_bar_height = 2131166300;

        public static int text_line_spacing_column_title = 2131166302;

        public static int text_line_spacing_normal = 2131166303;

        public static int up_button_width = 2131166338;

        private dimen() {}
    }

    public static final class drawable {
        public static int action_back = 2131230851;

        public static int br_app_icon_adaptive_fg = 2131230883;

        public static int check_circle = 2131230907;

        public static int checkmark = 2131230913;

        public static int color_bar_gradient = 2131230917;

        public static int getting_started_button = 2131231073;

        public static int ic_uninstall = 2131231221;

        public static int ripple_white = 2131231374;

        public static int samsung_storage_icon = 2131231376;

        public static int splash = 2131231387;

        public static int splash_logo = 2131231388;

        public static int switch_thumb = 2131231392;

        public static int switch_track = 2131231393;

        public static int topic_box = 2131231406;

        public static int tw_btn_switch_mtrl_off = 2131231414;

        public static int tw_btn_switch_mtrl_on = 2131231415;

        public static int tw_switch_track_mtrl_alpha_off = 2131231416;

        public static int tw_switch_track_mtrl_alpha_on = 2131231417;

        public static int want_more_button = 2131231419;

        public static int zero_preview = 2131231425;

        private drawable() {}
    }

    public static final class id {
        public static int welnetix_customize_done_button = 2131361993;

        public static int welnetix_customize_search_bar = 2131361994;

        public static int welnetix_customize_subtitle = 2131361995;

        public static int welnetix_customize_title = 2131361996;

        public static int welnetix_customize_toolbar = 2131361997;

        public static int welnetix_customize_topic_recycler_view = 2131361998;

        public static int welnetix_customize_topic_switch = 2131361999;

        public static int welnetix_customize_topic_tag = 2131362000;

        public static int briefing_overflow_menu_editions = 2131362047;

        public static int briefing_overflow_menu_help_feedback = 2131362048;

        public static int briefing_overflow_menu_internal_settings = 2131362049;

        public static int briefing_overflow_menu_notifications_toggle = 2131362050;

        public static int briefing_overflow_menu_notifications_toggle_switch = 2131362051;

        public static int briefing_overflow_menu_privacy_settings = 2131362052;

        public static int briefing_overflow_menu_settings = 2131362053;

        public static int briefing_overflow_menu_sign_out = 2131362054;

        public static int briefing_overflow_menu_sign_out_divider = 2131362055;

        public static int briefing_overflow_menu_theme = 2131362056;

        public static int briefing_search_result_recycler_view = 2131362057;

        public static int check = 2131362092;

        public static int check_box = 2131362093;

        public static int get_flipboard_background_image = 2131362517;

        public static int homescreen_activepage_recycleview_wrapper = 2131362553;

        public static int homescreen_cover_header_arrow = 2131362554;

        public static int homescreen_cover_header_container = 2131362555;

        public static int homescreen_cover_header_flipboard_button = 2131362556;

        public static int homescreen_cover_header_layout = 2131362557;

        public static int homescreen_cover_header_title = 2131362558;

        public static int homescreen_cover_header_title_container = 2131362559;

        public static int homescreen_cover_heading_briefing = 2131362560;

        public static int homescreen_cover_heading_container = 2131362561;

        public static int homescreen_cover_heading_flipboard = 2131362562;

        public static int homescreen_cover_heading_layout = 2131362563;

        public static int homescreen_cover_logo = 2131362564;

        public static int homescreen_cover_logo_badge = 2131362565;

        public static int homescreen_cover_search_icon = 2131362566;

        public static int homescreen_cover_toc_icon = 2131362567;

        public static int homescreen_end_card_background_image = 2131362568;

        public static int homescreen_item_post_excerpt = 2131362569;

        public static int homescreen_item_post_image = 2131362570;

        public static int homescreen_item_post_overflow_button = 2131362571;

        public static int homescreen_item_post_publisher = 2131362572;

        public static int homescreen_item_post_title = 2131362573;

        public static int homescreen_item_post_topic_tag = 2131362574;

        public static int homescreen_item_post_video_icon = 2131362575;

        public static int homescreen_mute_edu_dismiss_button = 2131362577;

        public static int homescreen_mute_edu_message = 2131362578;

        public static int homescreen_post_item_container = 2131362579;

        public static int homescreen_post_item_duration = 2131362580;

        public static int homescreen_read_more_button = 2131362581;

        public static int homescreen_section_header_dismiss = 2131362582;

        public static int homescreen_section_header_divider = 2131362583;

        public static int homescreen_section_header_edit = 2131362584;

        public static int homescreen_section_header_title = 2131362585;

        public static int intro_description = 2131362626;

        public static int intro_get_started_button = 2131362627;

        public static int intro_header = 2131362628;

        public static int intro_sub_header = 2131362629;

        public static int intro_terms = 2131362630;

        public static int more_button = 2131362824;

        public static int more_button_layout = 2131362825;

        public static int rate_me_container = 2131363153;

        public static int recycler_grid = 2131363169;

        public static int samsung_permission_required_text = 2131363217;

        public static int search_result_follow_button = 2131363241;

        public static int search_result_title = 2131363258;

        public static int search_result_topic_text = 2131363260;

        public static int title = 2131363510;

        public static int topic_card_close_button = 2131363568;

        public static int topic_card_title = 2131363569;

        public static int topic_card_topic_container = 2131363570;

        public static int topic_color = 2131363571;

        public static int topic_image = 2131363591;

        public static int topic_item = 2131363592;

        public static int up_button = 2131363669;

        private id() {}
    }

    public static final class layout {
        public static int activity_welnetix_customize = 2131558438;

        public static int activity_profile = 2131558441;

        public static int welnetix_customize_header = 2131558464;

        public static int welnetix_customize_row_item = 2131558465;

        public static int briefing_overflow_menu = 2131558479;

        public static int briefing_rate_me_item = 2131558480;

        public static int briefing_topic_card = 2131558481;

        public static int color_bar = 2131558485;

        public static int get_flipboard_card = 2131558597;

        public static int homescreen = 2131558600;

        public static int homescreen_cover_header_title = 2131558601;

        public static int homescreen_end_card = 2131558602;

        public static int homescreen_loading = 2131558603;

        public static int homescreen_mute_edu = 2131558605;

        public static int homescreen_post_item_cover = 2131558606;

        public static int homescreen_post_item_large = 2131558607;

        public static int homescreen_post_item_multi_columns = 2131558608;

        public static int homescreen_post_item_regular = 2131558609;

        public static int homescreen_post_item_small = 2131558610;

        public static int homescreen_read_more_button = 2131558611;

        public static int homescreen_section_header = 2131558612;

        public static int intro_screen = 2131558623;

        public static int list_item_topic = 2131558659;

        public static int samsung_dialog_permission_required = 2131558814;

        public static int search_result_item_title = 2131558819;

        public static int search_result_item_topic_follow = 2131558820;

        public static int topic_tag_box = 2131558903;

        private layout() {}
    }

    public static final class mipmap {
        public static int br_app_icon = 2131755008;

        private mipmap() {}
    }

    public static final class string {
        public static int action_settings = 2131951666;

        public static int app_name = 2131951720;

        public static int app_name_alias = 2131951721;

        public static int by_flipboard = 2131951774;

        public static int cancel_button = 2131951782;

        public static int close = 2131951799;

        public static int com_google_firebase_crashlytics_mapping_file_id = 2131951803;

        public static int configuration_provider_authority = 2131951865;

        public static int cover_title = 2131951896;

        public static int cta_category_picker_topics = 2131951905;

        public static int deselect_interest = 2131951930;

        public static int explore_more_topics = 2131952028;

        public static int firebase_database_url = 2131952060;

        public static int gcm_defaultSenderId = 2131952180;

        public static int go_to_my_flipboard = 2131952188;

        public static int google_api_key = 2131952190;

        public static int google_app_id = 2131952191;

        public static int google_crash_reporting_api_key = 2131952192;

        public static int google_storage_bucket = 2131952194;

        public static int interest_picker_title = 2131952221;

        public static int internal_settings = 2131952223;

        public static int intro_screen_get_started = 2131952224;

        public static int intro_screen_subtitle = 2131952225;

        public static int intro_screen_terms = 2131952226;

        public static int more_topics = 2131952376;

        public static int mute_action = 2131952442;

        public static int mute_source = 2131952446;

        public static int network_error_occurred = 2131952467;

        public static int notifications = 2131952497;

        public static int profile = 2131952555;

        public static int project_id = 2131952569;

        public static int remove_flipboard_icon_from_app_drawer = 2131952611;

        public static int remove_flipboard_icon_message = 2131952612;

        public static int samsung_permission_required = 2131952662;

        public static int samsung_settings = 2131952663;

        public static int samsung_skip = 2131952664;

        public static int samsung_storage = 2131952667;

        public static int search_bar_input_hint_text = 2131952675;

        public static int search_suggestions_title = 2131952682;

        public static int select_interest = 2131952703;

        public static int settings_editions_title = 2131952730;

        public static int share_file_provider_authorities = 2131952752;

        public static int topic_business = 2131952838;

        public static int topic_celebrity = 2131952839;

        public static int topic_entertainment = 2131952840;

        public static int topic_food = 2131952841;

        public static int topic_news = 2131952843;

        public static int topic_picker_cant_unselect = 2131952844;

        public static int topic_picker_subtitle = 2131952846;

        public static int topic_science = 2131952849;

        public static int topic_sports = 2131952850;

        public static int topic_style = 2131952851;

        public static int topic_technology = 2131952852;

        public static int topic_travel = 2131952853;

        public static int topic_video = 2131952854;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2132017165;

        public static int AppTheme_ButtonTextAppearance = 2132017166;

        public static int Color1SwitchStyle = 2132017449;

        public static int SwipeToDismissTheme = 2132017710;

        private style() {}
    }

    public static final class xml {
        public static int welnetix_cards = 2132213763;

        public static int cards = 2132213764;

        public static int flipboard_briefing_icon_shortcuts = 2132213768;

        public static int zeropage_info = 2132213775;

        private xml() {}
    }
}
