package com.welderel.radio;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int brand = 0x7f040002;

    public static int brand_deep = 0x7f040003;

    public static int ic_launcher_bg = 0x7f040011;

    public static int ink = 0x7f040012;

    public static int ink_soft = 0x7f040013;

    public static int paper = 0x7f040017;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_google_g = 0x7f06001e;

    public static int ic_refresh = 0x7f060022;

    public static int ic_stat_radio = 0x7f060023;

    public static int ic_widget_next = 0x7f060024;

    public static int ic_widget_pause = 0x7f060025;

    public static int ic_widget_play = 0x7f060026;

    public static int logo_mark = 0x7f060028;

    public static int logo_mark_light = 0x7f060029;

    public static int tv_banner = 0x7f060083;

    public static int widget_background = 0x7f060084;

    public static int widget_placeholder = 0x7f060085;
  }

  public static final class id {
    private id() {}

    public static int widget_art = 0x7f07006b;

    public static int widget_next = 0x7f07006c;

    public static int widget_root = 0x7f07006d;

    public static int widget_subtitle = 0x7f07006e;

    public static int widget_title = 0x7f07006f;

    public static int widget_toggle = 0x7f070070;
  }

  public static final class layout {
    private layout() {}

    public static int widget_radio = 0x7f09001b;

    public static int widget_radio_square = 0x7f09001c;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0a0000;

    public static int ic_launcher_foreground = 0x7f0a0001;

    public static int ic_launcher_round = 0x7f0a0002;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0b0003;

    public static int error_unreachable = 0x7f0b0034;

    public static int notification_channel_description = 0x7f0b0081;

    public static int notification_channel_name = 0x7f0b0082;

    public static int shortcut_favorites = 0x7f0b0086;

    public static int shortcut_favorites_long = 0x7f0b0087;

    public static int shortcut_recent = 0x7f0b0088;

    public static int shortcut_recent_long = 0x7f0b0089;

    public static int shortcut_resume = 0x7f0b008a;

    public static int shortcut_resume_long = 0x7f0b008b;

    public static int tile_label = 0x7f0b0093;

    public static int toast_no_browser = 0x7f0b0094;

    public static int widget_description = 0x7f0b0097;

    public static int widget_idle = 0x7f0b0098;

    public static int widget_next = 0x7f0b0099;

    public static int widget_paused = 0x7f0b009a;

    public static int widget_play_pause = 0x7f0b009b;

    public static int widget_playing = 0x7f0b009c;

    public static int library_title = 0x7f0b00a0;

    public static int library_tab_saved = 0x7f0b00a1;

    public static int library_tab_recent = 0x7f0b00a2;

    public static int library_signin_title = 0x7f0b00a3;

    public static int library_signin_body = 0x7f0b00a4;

    public static int library_signin_button = 0x7f0b00a5;

    public static int library_search_hint = 0x7f0b00a6;

    public static int library_sort_recent = 0x7f0b00a7;

    public static int library_sort_az = 0x7f0b00a8;

    public static int library_sort_country = 0x7f0b00a9;

    public static int library_clear = 0x7f0b00aa;

    public static int library_clear_body = 0x7f0b00ab;

    public static int library_clear_confirm = 0x7f0b00ac;

    public static int empty_recent_title = 0x7f0b00ad;

    public static int empty_recent_body = 0x7f0b00ae;

    public static int empty_saved_title = 0x7f0b00af;

    public static int empty_saved_body = 0x7f0b00b0;

    public static int loading = 0x7f0b00b1;

    public static int cancel = 0x7f0b00b2;
  }

  public static final class style {
    private style() {}

    public static int Theme_Radio = 0x7f0c0017;

    public static int Theme_Radio_Splash = 0x7f0c0018;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f0e0000;

    public static int network_security_config = 0x7f0e0001;

    public static int radio_widget_info = 0x7f0e0002;

    public static int radio_widget_square_info = 0x7f0e0003;

    public static int shortcuts = 0x7f0e0004;
  }
}
