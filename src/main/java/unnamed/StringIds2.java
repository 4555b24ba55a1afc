package unnamed;

public final class StringIds2 {
    /**
     * Ids in this group rise by one in name order, from 2131623936 to 2131623962, so the 27
     * entries have no gaps. A changed value points the name at a different entry.
     */
    public static final int abc_action_bar_home_description = 2131623936;
    public static final int abc_action_bar_up_description = 2131623937;
    public static final int abc_action_menu_overflow_description = 2131623938;
    public static final int abc_action_mode_done = 2131623939;
    public static final int abc_activity_chooser_view_see_all = 2131623940;
    public static final int abc_activitychooserview_choose_application = 2131623941;
    public static final int abc_capital_off = 2131623942;
    public static final int abc_capital_on = 2131623943;
    public static final int abc_menu_alt_shortcut_label = 2131623944;
    public static final int abc_menu_ctrl_shortcut_label = 2131623945;
    public static final int abc_menu_delete_shortcut_label = 2131623946;
    public static final int abc_menu_enter_shortcut_label = 2131623947;
    public static final int abc_menu_function_shortcut_label = 2131623948;
    public static final int abc_menu_meta_shortcut_label = 2131623949;
    public static final int abc_menu_shift_shortcut_label = 2131623950;
    public static final int abc_menu_space_shortcut_label = 2131623951;
    public static final int abc_menu_sym_shortcut_label = 2131623952;
    public static final int abc_prepend_shortcut_label = 2131623953;
    public static final int abc_search_hint = 2131623954;
    public static final int abc_searchview_description_clear = 2131623955;
    public static final int abc_searchview_description_query = 2131623956;
    public static final int abc_searchview_description_search = 2131623957;
    public static final int abc_searchview_description_submit = 2131623958;
    public static final int abc_searchview_description_voice = 2131623959;
    public static final int abc_shareactionprovider_share_with = 2131623960;
    public static final int abc_shareactionprovider_share_with_application = 2131623961;
    public static final int abc_toolbar_collapse_description = 2131623962;
    /**
     * This group runs from 2131624029 to 2131624048 but skips 2131624045 and 2131624046, so the
     * numbers are not contiguous.
     */
    public static final int common_google_play_services_enable_button = 2131624029;
    public static final int common_google_play_services_enable_text = 2131624030;
    public static final int common_google_play_services_enable_title = 2131624031;
    public static final int common_google_play_services_install_button = 2131624032;
    public static final int common_google_play_services_install_text = 2131624033;
    public static final int common_google_play_services_install_title = 2131624034;
    public static final int common_google_play_services_notification_channel_name = 2131624035;
    public static final int common_google_play_services_notification_ticker = 2131624036;
    public static final int common_google_play_services_unknown_issue = 2131624037;
    public static final int common_google_play_services_unsupported_text = 2131624038;
    public static final int common_google_play_services_update_button = 2131624039;
    public static final int common_google_play_services_update_text = 2131624040;
    public static final int common_google_play_services_update_title = 2131624041;
    public static final int common_google_play_services_updating_text = 2131624042;
    public static final int common_google_play_services_wear_update_text = 2131624043;
    public static final int common_open_on_phone = 2131624044;
    public static final int common_signin_button_text = 2131624047;
    public static final int common_signin_button_text_long = 2131624048;
    /**
     * Fields with no initializer here are blank finals. The static block must assign each exactly
     * once. They are not compile-time constants, so they cannot be switch case labels, and other
     * classes read them at run time instead of copying the number in.
     */
    public static final int iap_alert_title_failure;
    public static final int iap_alert_title_success;
    public static final int iap_alert_title_user_cancel;
    public static final int iap_click_remove_ads_again_pay;
    public static final int iap_click_remove_ads_again_video = 2131624136;
    public static final int iap_dlg_button_close;
    public static final int iap_help2 = 2131624138;
    public static final int iap_init_dialog_loading;
    public static final int iap_no_prom_ads_des = 2131624140;
    public static final int iap_result_user_cancel_des;
    public static final int iap_reward_test_id = 2131624142;
    public static final int iap_setting_opt_pay_remove_ads = 2131624143;
    public static final int iap_setting_opt_view_video = 2131624144;
    public static final int iap_setting_opt_view_video_minute = 2131624145;
    public static final int iap_system_fail;
    public static final int iap_view_or_pay_success;
    public static final int search_menu_title = 2131624282;
    public static final int status_bar_notification_info_overflow = 2131624310;

    static {
        // These assignments fill the holes between the initialized iap fields, so the iap ids
        // still cover 2131624132 through 2131624147 with none missing (16 entries).
        iap_alert_title_failure = 2131624132;
        iap_alert_title_success = 2131624133;
        iap_alert_title_user_cancel = 2131624134;
        iap_click_remove_ads_again_pay = 2131624135;
        iap_dlg_button_close = 2131624137;
        iap_init_dialog_loading = 2131624139;
        iap_result_user_cancel_des = 2131624141;
        iap_system_fail = 2131624146;
        iap_view_or_pay_success = 2131624147;
    }
}
