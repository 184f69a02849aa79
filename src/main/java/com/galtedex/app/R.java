package com.galtedex.app;

public final class R {
  private R() {}

  public static final class color {
    public static int launcher_background = 2130968587;

    private color() {}
  }

  public static final class drawable {
    public static int brand_symbol = 2131099648;

    public static int ic_launcher_foreground = 2131099736;

    private drawable() {}
  }

  public static final class layout {
    public static int yue_player_view = 2131361828;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131427328;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131623937;

    private string() {}
  }

  public static final class style {
    public static int Theme_Galtedex = 2131689514;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 2131820544;

    public static int data_extraction_rules = 2131820545;

    private xml() {}
  }
}
