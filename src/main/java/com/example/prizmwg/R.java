package com.example.prizmwg;

public final class R {
  private R() {}

  public static final class bool {
    private bool() {}

    public static int light_status_bar = 0x7f040002;
  }

  public static final class color {
    private color() {}

    public static int accent = 0x7f050019;

    public static int accent_light = 0x7f05001a;

    public static int background = 0x7f05001f;

    public static int background_alt = 0x7f050020;

    public static int border_soft = 0x7f050025;

    public static int danger = 0x7f050034;

    public static int glass_border = 0x7f050063;

    public static int glass_fill = 0x7f050064;

    public static int ripple = 0x7f0502ff;

    public static int success = 0x7f050306;

    public static int success_border_soft = 0x7f050307;

    public static int success_fill_soft = 0x7f050308;

    public static int surface = 0x7f050309;

    public static int surface_alt = 0x7f05030a;

    public static int text_muted = 0x7f050311;

    public static int text_on_accent = 0x7f050312;

    public static int text_primary = 0x7f050313;

    public static int text_secondary = 0x7f050314;

    public static int topo_tint = 0x7f050317;

    public static int warning = 0x7f050318;
  }

  public static final class drawable {
    private drawable() {}

    public static int bg_bottom_bar = 0x7f07007a;

    public static int bg_bottom_button = 0x7f07007b;

    public static int bg_chip = 0x7f07007c;

    public static int bg_chip_selected = 0x7f07007d;

    public static int bg_circle_accent_solid = 0x7f07007e;

    public static int bg_circle_button = 0x7f07007f;

    public static int bg_circle_glass_accent = 0x7f070080;

    public static int bg_circle_glass_success = 0x7f070081;

    public static int bg_fab_glass = 0x7f070082;

    public static int bg_fab_gradient = 0x7f070083;

    public static int bg_glow_accent = 0x7f070084;

    public static int bg_glow_success = 0x7f070085;

    public static int bg_icon_button = 0x7f070086;

    public static int bg_pill_button = 0x7f070087;

    public static int bg_popup_menu = 0x7f070088;

    public static int bg_screen_gradient = 0x7f070089;

    public static int bg_section = 0x7f07008a;

    public static int bg_status_pill = 0x7f07008b;

    public static int bg_tunnel_row = 0x7f07008c;

    public static int bg_tunnel_row_active = 0x7f07008d;

    public static int ic_add = 0x7f07009b;

    public static int ic_bolt = 0x7f07009d;

    public static int ic_cfg_bolt = 0x7f0700a4;

    public static int ic_cfg_fire = 0x7f0700a5;

    public static int ic_cfg_heart = 0x7f0700a6;

    public static int ic_cfg_lock = 0x7f0700a7;

    public static int ic_cfg_shield = 0x7f0700a8;

    public static int ic_cfg_star = 0x7f0700a9;

    public static int ic_check = 0x7f0700aa;

    public static int ic_clipboard = 0x7f0700ac;

    public static int ic_close = 0x7f0700ae;

    public static int ic_edit = 0x7f0700af;

    public static int ic_file = 0x7f0700b0;

    public static int ic_key = 0x7f0700b1;

    public static int ic_launcher_background = 0x7f0700b3;

    public static int ic_launcher_foreground = 0x7f0700b4;

    public static int ic_m_archive = 0x7f0700b8;

    public static int ic_m_chart = 0x7f0700b9;

    public static int ic_m_download = 0x7f0700ba;

    public static int ic_m_flask = 0x7f0700bb;

    public static int ic_m_info = 0x7f0700bc;

    public static int ic_m_palette = 0x7f0700bd;

    public static int ic_m_pin = 0x7f0700be;

    public static int ic_m_qr = 0x7f0700bf;

    public static int ic_m_unarchive = 0x7f0700c0;

    public static int ic_m_wifi = 0x7f0700c1;

    public static int ic_notification = 0x7f0700c6;

    public static int ic_power = 0x7f0700c7;

    public static int ic_qr = 0x7f0700c8;

    public static int ic_settings = 0x7f0700ca;

    public static int ic_share = 0x7f0700cb;

    public static int ic_trash = 0x7f0700cc;

    public static int prizm_background = 0x7f070116;

    public static int rainbow_circle = 0x7f070117;

    public static int rainbow_circle_selected = 0x7f070118;

    public static int ripple_circle = 0x7f070119;

    public static int ripple_row = 0x7f07011a;
  }

  public static final class id {
    private id() {}

    public static int action_extract_clipboard = 0x7f08003d;

    public static int action_extract_file = 0x7f08003e;

    public static int action_extract_qr = 0x7f08003f;

    public static int bottomBar = 0x7f080061;

    public static int btnAddTrustedWifi = 0x7f080066;

    public static int btnClearAll = 0x7f080067;

    public static int btnConnectCircle = 0x7f080068;

    public static int btnExportAll = 0x7f080069;

    public static int btnHistory = 0x7f08006a;

    public static int btnImport = 0x7f08006b;

    public static int btnImportZip = 0x7f08006c;

    public static int btnMtuSetting = 0x7f08006d;

    public static int btnNavHome = 0x7f08006e;

    public static int btnNavInfo = 0x7f08006f;

    public static int btnNavSettings = 0x7f080070;

    public static int btnNavSubs = 0x7f080071;

    public static int btnNotificationsSettings = 0x7f080072;

    public static int btnResetSettings = 0x7f080073;

    public static int btnSpeedTest = 0x7f080074;

    public static int btnSplitTunneling = 0x7f080075;

    public static int btnSupportInfo = 0x7f080076;

    public static int btnSupportSettings = 0x7f080077;

    public static int chipProtoAwg = 0x7f080087;

    public static int chipProtoWg = 0x7f080088;

    public static int chipSchemeAmethyst = 0x7f080089;

    public static int chipSchemeCustom = 0x7f08008a;

    public static int chipSchemeEmerald = 0x7f08008b;

    public static int chipSchemeOcean = 0x7f08008c;

    public static int chipSchemeVanilla = 0x7f08008d;

    public static int chipThemeDark = 0x7f08008e;

    public static int chipThemeLight = 0x7f08008f;

    public static int chipThemeSystem = 0x7f080090;

    public static int chipWarpPort2408 = 0x7f080091;

    public static int chipWarpPort4500 = 0x7f080092;

    public static int chipWarpPort500 = 0x7f080093;

    public static int chipWarpPort53 = 0x7f080094;

    public static int homeConfigsSection = 0x7f0800f9;

    public static int ivConnectIcon = 0x7f08010b;

    public static int ivGlow = 0x7f08010c;

    public static int ivNavHome = 0x7f08010d;

    public static int ivNavInfo = 0x7f08010e;

    public static int ivNavSettings = 0x7f08010f;

    public static int ivNavSubs = 0x7f080110;

    public static int ivStatusDot = 0x7f080111;

    public static int pageHome = 0x7f080181;

    public static int pageInfo = 0x7f080182;

    public static int pageSettings = 0x7f080183;

    public static int pageSubs = 0x7f080184;

    public static int rowExtractClipboard = 0x7f0801a0;

    public static int rowExtractFile = 0x7f0801a1;

    public static int rowExtractQr = 0x7f0801a2;

    public static int rowGenerateWarp = 0x7f0801a3;

    public static int speedRing = 0x7f0801cd;

    public static int switchAppLock = 0x7f0801e3;

    public static int switchAutoConnect = 0x7f0801e4;

    public static int switchAutoConnectOnSelect = 0x7f0801e5;

    public static int switchCompactHome = 0x7f0801e6;

    public static int switchFailover = 0x7f0801e7;

    public static int switchHaptic = 0x7f0801e8;

    public static int switchKillSwitch = 0x7f0801e9;

    public static int switchNotifSpeed = 0x7f0801ea;

    public static int switchShowArchive = 0x7f0801eb;

    public static int switchTurbo = 0x7f0801ec;

    public static int switchWifiRule = 0x7f0801ed;

    public static int tunnelsContainer = 0x7f080221;

    public static int tvAppTitle = 0x7f080222;

    public static int tvConfigName = 0x7f080223;

    public static int tvConfigsHeader = 0x7f080224;

    public static int tvIp = 0x7f080225;

    public static int tvNavHome = 0x7f080226;

    public static int tvNavInfo = 0x7f080227;

    public static int tvNavSettings = 0x7f080228;

    public static int tvNavSubs = 0x7f080229;

    public static int tvSpeed = 0x7f08022a;

    public static int tvStatus = 0x7f08022b;

    public static int tvSubtitle = 0x7f08022c;

    public static int tvTimer = 0x7f08022d;

    public static int tvTrustedWifiList = 0x7f08022e;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f0b001c;

    public static int popup_add_menu = 0x7f0b0068;
  }

  public static final class menu {
    private menu() {}

    public static int menu_add_options = 0x7f0d0000;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;

    public static int ic_launcher_round = 0x7f0e0001;

    public static int prizm = 0x7f0e0002;

    public static int prizm_foreground = 0x7f0e0003;

    public static int prizm_round = 0x7f0e0004;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f11001c;

    public static int tile_label = 0x7f1100b2;
  }

  public static final class style {
    private style() {}

    public static int Base_Theme_PrizmWG = 0x7f120078;

    public static int Theme_PrizmWG = 0x7f120279;

    public static int InfoAnswer = 0x7f120123;

    public static int InfoCard = 0x7f120124;

    public static int InfoQuestion = 0x7f120125;

    public static int PrizmDialogTheme = 0x7f120148;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f140000;

    public static int data_extraction_rules = 0x7f140001;

    public static int file_paths = 0x7f140002;
  }
}
