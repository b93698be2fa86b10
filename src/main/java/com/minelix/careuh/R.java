package com.minelix.careuh;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int careuh_cream = 0x7f020004;
    public static int careuh_kunyit = 0x7f020005;
    public static int kopi = 0x7f020011;
    public static int krem = 0x7f020012;
    public static int kunyit = 0x7f020013;
  }

  public static final class drawable {
    private drawable() {}

    public static int careuh_mark = 0x7f040000;
    public static int careuh_mark_on_yellow = 0x7f040001;
    public static int ic_careuh = 0x7f04001d;
    public static int ic_careuh_background = 0x7f04001e;
    public static int ic_careuh_foreground = 0x7f04001f;
    public static int ic_careuh_monochrome = 0x7f040020;
    public static int ic_notif = 0x7f040021;
  }

  public static final class font {
    private font() {}

    public static int outfit = 0x7f050000;
  }

  public static final class string {
    private string() {}

    public static int gcm_defaultSenderId = 0x7f0a0021;
    public static int google_api_key = 0x7f0a0022;
    public static int google_app_id = 0x7f0a0023;
    public static int google_crash_reporting_api_key = 0x7f0a0024;
    public static int google_storage_bucket = 0x7f0a0025;
    public static int project_id = 0x7f0a0063;
  }

  public static final class style {
    private style() {}

    public static int Theme_Careuh = 0x7f0b0009;
  }
}
