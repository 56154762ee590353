package ru.prinelin.mobile;

public final class R {
  private R(){}
  public static final class drawable {
    public static int ic_launcher = 2130968582;
    public static int icon_brand = 2130968583;
    private drawable(){}
  }
  public static final class font {
    public static int brand_font = 2131034112;
    public static int manrope = 2131034113;
    private font(){}
  }
  public static final class mipmap { public static int ic_launcher = 2131296256; private mipmap(){} }
  public static final class style { public static int AppTheme = 2131427328; private style(){} }
  public static final class xml {
    public static int data_extraction_rules = 2131558400;
    public static int update_paths = 2131558401;
    private xml(){}
  }
}
