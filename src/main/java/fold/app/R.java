package fold.app;

/** Resource IDs */
public final class R {
  private R() {}

  public static final class color {
    public static int accent = 2131034137;
    public static int bar_bg = 2131034146;
    public static int button = 2131034153;
    public static int button_text = 2131034156;
    public static int card = 2131034159;
    public static int ic_launcher_background = 2131034170;
    public static int ink = 2131034171;
    public static int ink_soft = 2131034172;
    public static int paper = 2131034192;
    public static int route = 2131034203;
    public static int route_casing = 2131034204;
    public static int scrim = 2131034205;
    public static int track = 2131034218;

    private color() {}
  }

  public static final class drawable {
    public static int bg_accent = 2131165263;
    public static int bg_button = 2131165264;
    public static int bg_card = 2131165265;
    public static int bg_rec = 2131165266;
    public static int bg_round = 2131165267;
    public static int ic_cue = 2131165282;
    public static int ic_launcher_foreground = 2131165283;
    public static int ic_locate = 2131165284;
    public static int ic_lock = 2131165285;
    public static int ic_maps = 2131165286;
    public static int ic_night = 2131165287;
    public static int ic_rec = 2131165288;
    public static int ic_search = 2131165289;
    public static int ic_sound_off = 2131165290;
    public static int ic_sound_on = 2131165291;
    public static int ic_star = 2131165292;
    public static int ic_track = 2131165293;
    public static int ic_unlock = 2131165294;

    private drawable() {}
  }

  public static final class id {
    public static int arrow = 2131230781;
    public static int btnCompareCancel = 2131230786;
    public static int btnEditCancel = 2131230787;
    public static int btnEditFollow = 2131230788;
    public static int btnEditList = 2131230789;
    public static int btnEditSave = 2131230790;
    public static int btnEnd = 2131230791;
    public static int btnFrom = 2131230792;
    public static int btnGo = 2131230793;
    public static int btnLocate = 2131230794;
    public static int btnLocateNav = 2131230795;
    public static int btnLock = 2131230796;
    public static int btnLockNav = 2131230797;
    public static int btnMaps = 2131230798;
    public static int btnModes = 2131230799;
    public static int btnNavCue = 2131230800;
    public static int btnNight = 2131230801;
    public static int btnNightNav = 2131230802;
    public static int btnPinCancel = 2131230803;
    public static int btnRec = 2131230804;
    public static int btnRecCue = 2131230805;
    public static int btnRecStop = 2131230806;
    public static int btnReroute = 2131230807;
    public static int btnRouteHere = 2131230808;
    public static int btnSavePin = 2131230809;
    public static int btnSaveRoute = 2131230810;
    public static int btnSound = 2131230811;
    public static int btnStartNav = 2131230812;
    public static int btnTrack = 2131230813;
    public static int btnVia = 2131230814;
    public static int compareRows = 2131230825;
    public static int editLabel = 2131230834;
    public static int hud = 2131230849;
    public static int hudCompass = 2131230850;
    public static int hudDistance = 2131230851;
    public static int hudStreet = 2131230852;
    public static int map = 2131230866;
    public static int navCard = 2131230870;
    public static int navRemaining = 2131230871;
    public static int navSide = 2131230872;
    public static int navSpeed = 2131230873;
    public static int offPanel = 2131230881;
    public static int offTrack = 2131230882;
    public static int panelCompare = 2131230884;
    public static int panelEdit = 2131230885;
    public static int panelIdle = 2131230886;
    public static int panelNav = 2131230887;
    public static int panelPin = 2131230888;
    public static int pinLabel = 2131230890;
    public static int recStatus = 2131230894;
    public static int recStrip = 2131230895;
    public static int root = 2131230900;
    public static int scale = 2131230901;
    public static int toast = 2131230954;
    public static int turnChip = 2131230957;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 2131427356;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131492864;
    public static int ic_launcher_foreground = 2131492865;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131558428;
    public static int arrived = 2131558429;
    public static int cancel = 2131558437;
    public static int credits = 2131558438;
    public static int drive = 2131558439;
    public static int end = 2131558440;
    public static int go_to = 2131558441;
    public static int import_pack = 2131558442;
    public static int maps = 2131558450;
    public static int need_location = 2131558451;
    public static int no_packs = 2131558452;
    public static int no_route = 2131558453;
    public static int off_track = 2131558454;
    public static int outside_maps = 2131558455;
    public static int ride = 2131558456;
    public static int route_here = 2131558457;
    public static int search_hint = 2131558458;
    public static int track = 2131558461;

    private string() {}
  }

  public static final class style {
    public static int BigButton = 2131624097;
    public static int RoundIcon = 2131624108;
    public static int Theme_Fold = 2131624204;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 2131755008;
    public static int file_paths = 2131755009;

    private xml() {}
  }
}
