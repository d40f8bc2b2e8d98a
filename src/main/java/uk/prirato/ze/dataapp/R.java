package uk.prirato.ze.dataapp;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int colorPrimary = 2131099702;

    public static int colorPrimaryDark = 2131099703;

    public static int iconBackground = 2131099777;

    public static int navigationBarColor = 2131099857;

    public static int notification_icon_color = 2131099860;

    public static int splashscreen_background = 2131099877;
  }

  public static final class drawable {
    private drawable() {}

    public static int datawidget_preview = 2131230840;

    public static int ic_launcher_background = 2131230943;

    public static int notification_icon = 2131230977;

    public static int rn_edit_text_material = 2131230992;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 2131427350;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131689472;

    public static int ic_launcher_foreground = 2131689473;

    public static int ic_launcher_round = 2131689474;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131886109;

    public static int expo_splash_screen_resize_mode = 2131886247;

    public static int expo_splash_screen_status_bar_translucent = 2131886248;

    public static int react_native_dev_server_ip = 2131886324;

    public static int widget_datawidget_description = 2131886351;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131951626;

    public static int Theme_App_SplashScreen = 2131952050;
  }

  public static final class xml {
    private xml() {}

    public static int widgetprovider_datawidget = 2132082698;
  }
}
