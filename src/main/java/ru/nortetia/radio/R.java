package ru.nortetia.radio;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int brand_navy = 0x7f020002;
  }

  public static final class drawable {
    private drawable() {}

    public static int brand_monogram = 0x7f040000;

    public static int ic_notification = 0x7f040007;
  }

  public static final class font {
    private font() {}

    public static int inter = 0x7f050000;

    public static int oswald = 0x7f050001;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f090000;
  }

  public static final class raw {
    private raw() {}

    public static int station_artwork = 0x7f0a0000;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0b0001;

    public static int playback_channel = 0x7f0b006e;
  }

  public static final class style {
    private style() {}

    public static int Theme_Nortetia = 0x7f0c000f;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 0x7f0e0000;

    public static int network_security_config = 0x7f0e0001;

    public static int update_paths = 0x7f0e0002;
  }
}
