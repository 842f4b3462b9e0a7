package com.amazon.kso.blackbird;

public final class R {
  public static final class array {
    public static final int default_ad = 0x7f040000;
    public static final int default_ad_a1f83g8c2aro7p = 0x7f040001;
    public static final int default_ad_a1pa6795ukmfr9 = 0x7f040002;
    public static final int default_ad_atvpdkikx0der = 0x7f040003;
    public static final int default_ad_banner_a1f83g8c2aro7p = 0x7f040004;
    public static final int default_ad_banner_a1pa6795ukmfr9 = 0x7f040005;
    public static final int default_ad_banner_atvpdkikx0der = 0x7f040006;
  }

  public static final class attr {
  }

  public static final class color {
    public static final int ux_background_black = 0x7f050000;
  }

  public static final class mipmap {
    public static final int ic_launcher = 0x7f020000;
  }

  public static final class string {
    public static final int app_name = 0x7f060000;
    public static final int error_ok = 0x7f060001;
    public static final int generic_error_title = 0x7f060002;
    public static final int loading_error = 0x7f060003;
  }

  public static final class style {
    public static final int ActivityAnimation = 0x7f070000;
    public static final int LauncherAppThemeWithoutBackground = 0x7f070001;
  }

  public static final class xml {
    public static final int sub_authenticator = 0x7f030000;
  }
}
