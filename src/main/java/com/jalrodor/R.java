package com.jalrodor;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int bootsplash_background = 2131099682;
  }

  public static final class drawable {
    private drawable() {}

    public static int assets_audio = 2131230839;
    public static int assets_audio_bind_bg = 2131230840;
    public static int assets_audio_bind_title = 2131230841;
    public static int assets_audio_device_call = 2131230842;
    public static int assets_audio_device_conversation = 2131230843;
    public static int assets_audio_device_gift = 2131230844;
    public static int assets_audio_device_list_icon = 2131230845;
    public static int assets_audio_device_meeting = 2131230846;
    public static int assets_audio_device_other = 2131230847;
    public static int assets_audio_device_s12 = 2131230848;
    public static int assets_banner_close = 2131230849;
    public static int assets_banner_pause = 2131230850;
    public static int assets_banner_play = 2131230851;
    public static int assets_bg_discount = 2131230852;
    public static int assets_bg_discount_pay = 2131230853;
    public static int assets_boke_amy = 2131230854;
    public static int assets_boke_chengcheng = 2131230855;
    public static int assets_boke_declan = 2131230856;
    public static int assets_boke_empty = 2131230857;
    public static int assets_boke_finnick = 2131230858;
    public static int assets_boke_gulin = 2131230859;
    public static int assets_boke_hunhun = 2131230860;
    public static int assets_boke_ivy = 2131230861;
    public static int assets_boke_james = 2131230862;
    public static int assets_boke_jiangqi = 2131230863;
    public static int assets_boke_jiawen = 2131230864;
    public static int assets_boke_julian = 2131230865;
    public static int assets_boke_leo = 2131230866;
    public static int assets_boke_linge = 2131230867;
    public static int assets_boke_luna = 2131230868;
    public static int assets_boke_qingqing = 2131230869;
    public static int assets_boke_shenlan = 2131230870;
    public static int assets_boke_slyde = 2131230871;
    public static int assets_boke_suyu = 2131230872;
    public static int assets_boke_tianfang = 2131230873;
    public static int assets_boke_timmy = 2131230874;
    public static int assets_boke_xiaoguang = 2131230875;
    public static int assets_boke_yelan = 2131230876;
    public static int assets_boke_youyou = 2131230877;
    public static int assets_dashboard_ali = 2131230878;
    public static int assets_dashboard_baidu = 2131230879;
    public static int assets_dashboard_bilibili = 2131230880;
    public static int assets_dashboard_choose = 2131230881;
    public static int assets_dashboard_fail = 2131230882;
    public static int assets_dashboard_finish = 2131230883;
    public static int assets_dashboard_folder = 2131230884;
    public static int assets_dashboard_music = 2131230885;
    public static int assets_dashboard_ongoing = 2131230886;
    public static int assets_dashboard_search = 2131230887;
    public static int assets_dashboard_toutiao = 2131230888;
    public static int assets_dashboard_unchoose = 2131230889;
    public static int assets_dashboard_video = 2131230890;
    public static int assets_dashboard_video2 = 2131230891;
    public static int assets_dashboard_waiting = 2131230892;
    public static int assets_dashboard_xiaohongshu = 2131230893;
    public static int assets_dashboard_xiaoyuzhou = 2131230894;
    public static int assets_dashboard_ximalaya = 2131230895;
    public static int assets_dashboard_zhihu = 2131230896;
    public static int assets_douyin = 2131230897;
    public static int assets_export_check = 2131230898;
    public static int assets_export_checka = 2131230899;
    public static int assets_export_close = 2131230900;
    public static int assets_export_down = 2131230901;
    public static int assets_export_radio = 2131230902;
    public static int assets_export_radioa = 2131230903;
    public static int assets_ic_launcher = 2131230904;
    public static int assets_icon_back = 2131230905;
    public static int assets_icon_checkbox_default = 2131230906;
    public static int assets_icon_checkbox_selected = 2131230907;
    public static int assets_icon_close = 2131230908;
    public static int assets_icon_knowledge = 2131230909;
    public static int assets_icon_share = 2131230910;
    public static int assets_icon_switch_close = 2131230911;
    public static int assets_icon_switch_open = 2131230912;
    public static int assets_icon_update = 2131230913;
    public static int assets_icon_wechat = 2131230914;
    public static int assets_invite_icon1 = 2131230915;
    public static int assets_invite_icon2 = 2131230916;
    public static int assets_invite_icon3 = 2131230917;
    public static int assets_invite_icon_share = 2131230918;
    public static int assets_invite_path = 2131230919;
    public static int assets_invite_reward = 2131230920;
    public static int assets_kuaishou = 2131230921;
    public static int assets_lifetime_1 = 2131230922;
    public static int assets_lifetime_2 = 2131230923;
    public static int assets_lifetime_3 = 2131230924;
    public static int assets_lifetime_4 = 2131230925;
    public static int assets_lifetime_button = 2131230926;
    public static int assets_lifetime_doublefestival_bg = 2131230927;
    public static int assets_lifetime_doublefestival_button = 2131230928;
    public static int assets_lifetime_lifetimebg = 2131230929;
    public static int assets_lifetime_time = 2131230930;
    public static int assets_login_bg = 2131230931;
    public static int assets_logo_login = 2131230932;
    public static int assets_logoheader = 2131230933;
    public static int assets_main_drawer_file = 2131230934;
    public static int assets_main_drawer_folder_children = 2131230935;
    public static int assets_main_drawer_folder_list_close = 2131230936;
    public static int assets_main_drawer_folder_list_open = 2131230937;
    public static int assets_main_drawer_folder_tree = 2131230938;
    public static int assets_main_drawer_position = 2131230939;
    public static int assets_main_home_home_bg = 2131230940;
    public static int assets_main_home_home_gallery = 2131230941;
    public static int assets_main_home_home_logo = 2131230942;
    public static int assets_main_home_home_record = 2131230943;
    public static int assets_main_home_home_slogn = 2131230944;
    public static int assets_main_home_home_upload = 2131230945;
    public static int assets_main_home_icon_link_new = 2131230946;
    public static int assets_main_home_icon_local_new = 2131230947;
    public static int assets_main_home_icon_more = 2131230948;
    public static int assets_main_home_icon_note = 2131230949;
    public static int assets_main_home_icon_pan_new = 2131230950;
    public static int assets_main_home_icon_record_new = 2131230951;
    public static int assets_main_home_record_empty_call = 2131230952;
    public static int assets_main_home_record_empty_conversation = 2131230953;
    public static int assets_main_home_record_empty_meeting = 2131230954;
    public static int assets_main_home_record_icon_camera = 2131230955;
    public static int assets_main_home_record_icon_flag = 2131230956;
    public static int assets_main_home_record_icon_note = 2131230957;
    public static int assets_main_home_record_icon_record_call = 2131230958;
    public static int assets_main_home_record_language_item_selected = 2131230959;
    public static int assets_main_home_record_language_selecte_switch = 2131230960;
    public static int assets_main_home_record_language_switch = 2131230961;
    public static int assets_main_home_record_language_to = 2131230962;
    public static int assets_main_home_record_mode_earbuds_default = 2131230963;
    public static int assets_main_home_record_mode_earbuds_selected = 2131230964;
    public static int assets_main_home_record_mode_mobile_default = 2131230965;
    public static int assets_main_home_record_mode_mobile_selected = 2131230966;
    public static int assets_main_home_record_record_close = 2131230967;
    public static int assets_main_home_record_record_finish = 2131230968;
    public static int assets_main_home_record_record_pause = 2131230969;
    public static int assets_main_home_record_record_start = 2131230970;
    public static int assets_main_home_record_switch_close = 2131230971;
    public static int assets_main_home_record_switch_open = 2131230972;
    public static int assets_main_mine_avatar = 2131230973;
    public static int assets_main_mine_mine_about = 2131230974;
    public static int assets_main_mine_mine_bind = 2131230975;
    public static int assets_main_mine_mine_incentive_plan = 2131230976;
    public static int assets_main_mine_mine_invite = 2131230977;
    public static int assets_main_mine_mine_join = 2131230978;
    public static int assets_main_mine_mine_points = 2131230979;
    public static int assets_main_mine_mine_redemption = 2131230980;
    public static int assets_main_mine_mine_report = 2131230981;
    public static int assets_main_mine_mine_service = 2131230982;
    public static int assets_main_mine_mine_setting = 2131230983;
    public static int assets_main_mine_mine_template = 2131230984;
    public static int assets_main_mine_mine_top_bg = 2131230985;
    public static int assets_main_mine_mine_version = 2131230986;
    public static int assets_main_mine_more = 2131230987;
    public static int assets_main_mine_vip_bg = 2131230988;
    public static int assets_main_mine_vip_bg2 = 2131230989;
    public static int assets_main_mine_vip_icon = 2131230990;
    public static int assets_main_mine_vip_open = 2131230991;
    public static int assets_main_tab_tab_add_default = 2131230992;
    public static int assets_main_tab_tab_add_selected = 2131230993;
    public static int assets_main_tab_tab_mine_default = 2131230994;
    public static int assets_main_tab_tab_mine_selected = 2131230995;
    public static int assets_main_tab_tab_note_default = 2131230996;
    public static int assets_main_tab_tab_note_selected = 2131230997;
    public static int assets_main_task_process = 2131230998;
    public static int assets_main_task_wait = 2131230999;
    public static int assets_note_alert_circle = 2131231000;
    public static int assets_note_check_default = 2131231001;
    public static int assets_note_check_selected = 2131231002;
    public static int assets_note_create_folder = 2131231003;
    public static int assets_note_create_link = 2131231004;
    public static int assets_note_create_local = 2131231005;
    public static int assets_note_create_record = 2131231006;
    public static int assets_note_create_yunpan = 2131231007;
    public static int assets_note_edit_delete = 2131231008;
    public static int assets_note_edit_move = 2131231009;
    public static int assets_note_edit_reduce = 2131231010;
    public static int assets_note_img_plc = 2131231011;
    public static int assets_note_refresh = 2131231012;
    public static int assets_pan_aliyun = 2131231013;
    public static int assets_pan_baidu = 2131231014;
    public static int assets_pan_tips = 2131231015;
    public static int assets_password_close = 2131231016;
    public static int assets_password_open = 2131231017;
    public static int assets_pay_broadcast = 2131231018;
    public static int assets_pay_icon_chat = 2131231019;
    public static int assets_pay_icon_export = 2131231020;
    public static int assets_pay_icon_lexcon = 2131231021;
    public static int assets_pay_icon_mindmap = 2131231022;
    public static int assets_pay_icon_note_share = 2131231023;
    public static int assets_pay_icon_onlinevideo = 2131231024;
    public static int assets_pay_icon_podcast = 2131231025;
    public static int assets_pay_icon_points = 2131231026;
    public static int assets_pay_icon_priority = 2131231027;
    public static int assets_pay_icon_speaker = 2131231028;
    public static int assets_pay_icon_summary = 2131231029;
    public static int assets_pay_icon_sync = 2131231030;
    public static int assets_pay_icon_transcription = 2131231031;
    public static int assets_pay_icon_translate = 2131231032;
    public static int assets_pay_icon_upload = 2131231033;
    public static int assets_pay_icon_yunpan = 2131231034;
    public static int assets_pay_paybtn = 2131231035;
    public static int assets_pay_promo_code = 2131231036;
    public static int assets_pay_tab_bg_2_1 = 2131231037;
    public static int assets_pay_tab_bg_2_2 = 2131231038;
    public static int assets_pay_tab_bg_3_1 = 2131231039;
    public static int assets_pay_tab_bg_3_2 = 2131231040;
    public static int assets_pay_tab_bg_3_3 = 2131231041;
    public static int assets_pay_tab_bg_4_1 = 2131231042;
    public static int assets_pay_tab_bg_4_2 = 2131231043;
    public static int assets_pay_tab_bg_4_3 = 2131231044;
    public static int assets_pay_tab_bg_4_4 = 2131231045;
    public static int assets_points_point_bell = 2131231046;
    public static int assets_points_point_bg = 2131231047;
    public static int assets_points_point_icon_question = 2131231048;
    public static int assets_points_points_card_bg = 2131231049;
    public static int assets_points_points_card_star = 2131231050;
    public static int assets_points_upgrade_vip_bg = 2131231051;
    public static int assets_recorder_close = 2131231052;
    public static int assets_recorder_pause = 2131231053;
    public static int assets_recorder_reset = 2131231054;
    public static int assets_recorder_start = 2131231055;
    public static int assets_recorder_stop = 2131231056;
    public static int assets_setting_copy = 2131231057;
    public static int assets_setting_edit_image = 2131231058;
    public static int assets_setting_more = 2131231059;
    public static int assets_setting_scan = 2131231060;
    public static int assets_share_link = 2131231061;
    public static int assets_share_more = 2131231062;
    public static int assets_share_poster = 2131231063;
    public static int assets_share_pyq = 2131231064;
    public static int assets_share_wechat = 2131231065;
    public static int assets_tasks_addescription = 2131231066;
    public static int assets_tasks_adtitle = 2131231067;
    public static int assets_tasks_copy = 2131231068;
    public static int assets_tasks_deepthink = 2131231069;
    public static int assets_tasks_export = 2131231070;
    public static int assets_tasks_future = 2131231071;
    public static int assets_tasks_keyword = 2131231072;
    public static int assets_tasks_noice = 2131231073;
    public static int assets_tasks_plan = 2131231074;
    public static int assets_tasks_podcast = 2131231075;
    public static int assets_tasks_question = 2131231076;
    public static int assets_tasks_read = 2131231077;
    public static int assets_tasks_review = 2131231078;
    public static int assets_tasks_sharemodal = 2131231079;
    public static int assets_tasks_sharemodaltitle = 2131231080;
    public static int assets_tasks_sharemp3 = 2131231081;
    public static int assets_tasks_start2 = 2131231082;
    public static int assets_tasks_stop2 = 2131231083;
    public static int assets_tasks_switch_close = 2131231084;
    public static int assets_tasks_switch_open = 2131231085;
    public static int assets_tasks_target = 2131231086;
    public static int assets_tasks_think = 2131231087;
    public static int assets_tasks_thinking = 2131231088;
    public static int assets_tasks_transform = 2131231089;
    public static int assets_update_top_bg = 2131231090;
    public static int assets_vip_bg = 2131231091;
    public static int assets_vipcount = 2131231092;
    public static int assets_vipdiamond = 2131231093;
    public static int assets_vipmobile = 2131231094;
    public static int assets_xiaohongshu = 2131231095;
    public static int bootsplash = 2131231099;
    public static int node_modules_reactnavigation_drawer_lib_module_views_assets_toggledrawericon = 2131231299;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131231300;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131231301;
    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131231302;
    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131231303;
    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131231304;
    public static int rn_edit_text_material = 2131231323;
    public static int splash_bg = 2131231325;
    public static int splash_icon_bottom = 2131231326;
    public static int splash_icon_top = 2131231327;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 2131427397;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131689472;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131820573;
    public static int playback_channel_name = 2131820824;
    public static int rntp_temporary_channel_id = 2131820829;
    public static int rntp_temporary_channel_name = 2131820830;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131886093;
    public static int BootTheme = 2131886372;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 2132017152;
    public static int network_security_config = 2132017156;
  }
}
