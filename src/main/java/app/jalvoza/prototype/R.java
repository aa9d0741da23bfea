package app.jalvoza.prototype;

/** Resource IDs. */
public final class R {
  private R() {}

  public static final class color {
    public static int ejuu_blue = 2130771968;

    private color() {}
  }

  public static final class drawable {
    public static int challenge_chores = 2130837504;
    public static int challenge_grammar = 2130837505;
    public static int challenge_math = 2130837506;
    public static int challenge_play = 2130837507;
    public static int challenge_play_all = 2130837508;
    public static int challenge_spelling = 2130837509;
    public static int dialog_surface = 2130837510;
    public static int ejuu_icon = 2130837511;
    public static int ejuu_logo = 2130837512;
    public static int ic_ejuu_monitoring = 2130837513;
    public static int parent_lock = 2130837514;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2130903040;

    private mipmap() {}
  }

  public static final class string {
    public static int play_guard_description = 2130968576;
    public static int retry_hint = 2130968577;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2131034112;
    public static int EjuuDialog = 2131034113;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 2131099648;
    public static int play_guard = 2131099649;

    private xml() {}
  }
}
