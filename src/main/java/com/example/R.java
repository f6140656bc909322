package com.example;

public final class R {

  private R() {}

  public static final class color {

    public static int black;

    public static int school_coral;

    public static int school_gold;

    public static int school_green;

    public static int school_green_dark;

    public static int white;

    static {
      black = 2130837506;
      school_coral = 2130837511;
      school_gold = 2130837512;
      school_green = 2130837513;
      school_green_dark = 2130837514;
      white = 2130837517;
    }

    private color() {}
  }

  public static final class drawable {

    public static int ic_launcher_background;

    public static int ic_launcher_foreground;

    public static int ic_launcher_logo;

    public static int logo_smkppn;

    static {
      ic_launcher_background = 2130968582;
      ic_launcher_foreground = 2130968583;
      ic_launcher_logo = 2130968584;
      logo_smkppn = 2130968585;
    }

    private drawable() {}
  }

  public static final class font {

    public static int jetbrains_mono;

    public static int outfit;

    public static int plus_jakarta_sans;

    static {
      jetbrains_mono = 2131034112;
      outfit = 2131034113;
      plus_jakarta_sans = 2131034114;
    }

    private font() {}
  }

  public static final class mipmap {

    public static int ic_launcher;

    public static int ic_launcher_round;

    static {
      ic_launcher = 2131296256;
      ic_launcher_round = 2131296257;
    }

    private mipmap() {}
  }

  public static final class string {

    public static int app_name;

    public static int btn_about_app;

    public static int btn_agree_use_app;

    public static int btn_back_to_exam;

    public static int btn_browser_agent_admin;

    public static int btn_exam_guide;

    public static int btn_exam_rules;

    public static int btn_privacy_policy;

    public static int btn_retry;

    public static int btn_start_exam;

    public static int cbt_official_url;

    public static int cd_back_button;

    public static int cd_refresh_status;

    public static int cd_school_logo;

    public static int network_disconnected_body;

    public static int network_disconnected_title;

    public static int school_name;

    public static int server_unavailable_title;

    public static int splash_subtitle;

    public static int warning_dialog_body;

    public static int warning_dialog_title;

    public static int welcome_banner;

    static {
      app_name = 2131361793;
      btn_about_app = 2131361794;
      btn_agree_use_app = 2131361795;
      btn_back_to_exam = 2131361796;
      btn_browser_agent_admin = 2131361797;
      btn_exam_guide = 2131361798;
      btn_exam_rules = 2131361799;
      btn_privacy_policy = 2131361800;
      btn_retry = 2131361801;
      btn_start_exam = 2131361802;
      cbt_official_url = 2131361810;
      cd_back_button = 2131361811;
      cd_refresh_status = 2131361812;
      cd_school_logo = 2131361813;
      network_disconnected_body = 2131361879;
      network_disconnected_title = 2131361880;
      school_name = 2131361884;
      server_unavailable_title = 2131361886;
      splash_subtitle = 2131361887;
      warning_dialog_body = 2131361897;
      warning_dialog_title = 2131361898;
      welcome_banner = 2131361899;
    }

    private string() {}
  }

  public static final class style {

    public static int Theme_CbtSmkppn;

    static {
      Theme_CbtSmkppn = 2131427338;
    }

    private style() {}
  }

  public static final class xml {

    public static int backup_rules;

    public static int data_extraction_rules;

    public static int file_paths;

    public static int network_security_config;

    static {
      backup_rules = 2131558400;
      data_extraction_rules = 2131558401;
      file_paths = 2131558402;
      network_security_config = 2131558403;
    }

    private xml() {}
  }
}
