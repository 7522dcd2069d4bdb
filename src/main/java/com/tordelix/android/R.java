package com.tordelix.android;

public final class R {
  private R() {
  }

  public static final class color {
    private color() {
    }

    public static int launcher_background = 0x7f05000f;
  }

  public static final class drawable {
    private drawable() {
    }

    public static int brand_icon = 0x7f070001;

    public static int ic_launcher_foreground = 0x7f07001d;

    public static int ios_123_netdisk = 0x7f07001e;

    public static int ios_add_circle = 0x7f07001f;

    public static int ios_arrow_right = 0x7f070020;

    public static int ios_baidu_netdisk = 0x7f070021;

    public static int ios_button_import = 0x7f070022;

    public static int ios_button_setting_icon_white = 0x7f070023;

    public static int ios_checkmark_empty_square = 0x7f070024;

    public static int ios_checkmark_square_big = 0x7f070025;

    public static int ios_close = 0x7f070026;

    public static int ios_cloud = 0x7f070027;

    public static int ios_delete_red = 0x7f070028;

    public static int ios_download_blue = 0x7f070029;

    public static int ios_download_square = 0x7f07002a;

    public static int ios_file_list_close = 0x7f07002b;

    public static int ios_file_list_file = 0x7f07002c;

    public static int ios_file_list_folder = 0x7f07002d;

    public static int ios_file_list_importing = 0x7f07002e;

    public static int ios_file_list_pause = 0x7f07002f;

    public static int ios_file_list_rigth_arrow = 0x7f070030;

    public static int ios_file_list_selected = 0x7f070031;

    public static int ios_file_list_start = 0x7f070032;

    public static int ios_file_list_unselected = 0x7f070033;

    public static int ios_file_list_waiting = 0x7f070034;

    public static int ios_folder_add = 0x7f070035;

    public static int ios_folder_move = 0x7f070036;

    public static int ios_hand = 0x7f070037;

    public static int ios_import_files123 = 0x7f070038;

    public static int ios_import_files_baidu = 0x7f070039;

    public static int ios_import_files_cloud = 0x7f07003a;

    public static int ios_import_files_local = 0x7f07003b;

    public static int ios_import_files_more = 0x7f07003c;

    public static int ios_menu = 0x7f07003d;

    public static int ios_pause = 0x7f07003e;

    public static int ios_play = 0x7f07003f;

    public static int ios_reader_animation_curl = 0x7f070040;

    public static int ios_reader_animation_scroll = 0x7f070041;

    public static int ios_reader_animation_slide = 0x7f070042;

    public static int ios_reader_orientation_l_t_r = 0x7f070043;

    public static int ios_reader_orientation_r_t_l = 0x7f070044;

    public static int ios_reader_orientation_t_t_b = 0x7f070045;

    public static int ios_red_note = 0x7f070046;

    public static int ios_remove_from_folder = 0x7f070047;

    public static int ios_right_arrow_circle = 0x7f070048;

    public static int ios_search = 0x7f070049;

    public static int ios_sheet_drag_indicator = 0x7f07004a;

    public static int ios_slider_setting_icon_white = 0x7f07004b;

    public static int ios_sort_square = 0x7f07004c;

    public static int ios_we_chat = 0x7f07004d;

  }

  public static final class mipmap {
    private mipmap() {
    }

    public static int ic_launcher = 0x7f0b0000;

    public static int ic_launcher_round = 0x7f0b0001;

  }

  public static final class string {
    private string() {
    }

    public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f0d000e;

    public static int com_google_firebase_crashlytics_version_control_info = 0x7f0d000f;

  }

  public static final class style {
    private style() {
    }

    public static int Theme_TordeLix = 0x7f0e000a;

  }

  public static final class xml {
    private xml() {
    }

    public static int data_extraction_rules = 0x7f100000;

    public static int debug_network_security = 0x7f100001;

    public static int feedback_paths = 0x7f100002;

  }
}
