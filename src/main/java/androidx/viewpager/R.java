package androidx.viewpager;

public final class R
{
  private R()
  {
  }

  public static final class attr
  {
    public static int alpha;
    public static int font;
    public static int fontProviderAuthority;
    public static int fontProviderCerts;
    public static int fontProviderFetchStrategy;
    public static int fontProviderFetchTimeout;
    public static int fontProviderPackage;
    public static int fontProviderQuery;
    public static int fontStyle;
    public static int fontVariationSettings;
    public static int fontWeight;
    public static int ttcIndex;

    static
    {
      alpha = 2130903081;
      font = 2130903173;
      fontProviderAuthority = 2130903175;
      fontProviderCerts = 2130903176;
      fontProviderFetchStrategy = 2130903178;
      fontProviderFetchTimeout = 2130903179;
      fontProviderPackage = 2130903180;
      fontProviderQuery = 2130903181;
      fontStyle = 2130903183;
      fontVariationSettings = 2130903184;
      fontWeight = 2130903185;
      ttcIndex = 2130903334;
    }

    private attr()
    {
    }
  }

  public static final class color
  {
    public static int notification_action_color_filter = 0;
    public static int notification_icon_bg_color = 0;
    public static int ripple_material_light = 0;
    public static int secondary_text_default_material_light = 0;

    static
    {
      notification_action_color_filter = 2131034192;
      notification_icon_bg_color = 2131034193;
      ripple_material_light = 2131034203;
      secondary_text_default_material_light = 2131034205;
    }

    private color()
    {
    }
  }

  public static final class dimen
  {
    public static int compat_button_inset_horizontal_material = 0;
    public static int compat_button_inset_vertical_material = 0;
    public static int compat_button_padding_horizontal_material = 0;
    public static int compat_button_padding_vertical_material = 0;
    public static int compat_control_corner_material = 0;
    public static int compat_notification_large_icon_max_height = 0;
    public static int compat_notification_large_icon_max_width = 0;
    public static int notification_action_icon_size = 0;
    public static int notification_action_text_size = 0;
    public static int notification_big_circle_margin = 0;
    public static int notification_content_margin_start = 0;
    public static int notification_large_icon_height = 0;
    public static int notification_large_icon_width = 0;
    public static int notification_main_column_padding_top = 0;
    public static int notification_media_narrow_margin = 0;
    public static int notification_right_icon_size = 0;
    public static int notification_right_side_padding_top = 0;
    public static int notification_small_icon_background_padding = 0;
    public static int notification_small_icon_size_as_large = 0;
    public static int notification_subtext_size = 0;
    public static int notification_top_pad = 0;
    public static int notification_top_pad_large_text = 0;

    static
    {
      compat_button_inset_horizontal_material = 2131099729;
      compat_button_inset_vertical_material = 2131099730;
      compat_button_padding_horizontal_material = 2131099731;
      compat_button_padding_vertical_material = 2131099732;
      compat_control_corner_material = 2131099733;
      compat_notification_large_icon_max_height = 2131099734;
      compat_notification_large_icon_max_width = 2131099735;
      notification_action_icon_size = 2131099745;
      notification_action_text_size = 2131099746;
      notification_big_circle_margin = 2131099747;
      notification_content_margin_start = 2131099748;
      notification_large_icon_height = 2131099749;
      notification_large_icon_width = 2131099750;
      notification_main_column_padding_top = 2131099751;
      notification_media_narrow_margin = 2131099752;
      notification_right_icon_size = 2131099753;
      notification_right_side_padding_top = 2131099754;
      notification_small_icon_background_padding = 2131099755;
      notification_small_icon_size_as_large = 2131099756;
      notification_subtext_size = 2131099757;
      notification_top_pad = 2131099758;
      notification_top_pad_large_text = 2131099759;
    }

    private dimen()
    {
    }
  }

  public static final class drawable
  {
    public static int notification_action_background = 0;
    public static int notification_bg = 0;
    public static int notification_bg_low = 0;
    public static int notification_bg_low_normal = 0;
    public static int notification_bg_low_pressed = 0;
    public static int notification_bg_normal = 0;
    public static int notification_bg_normal_pressed = 0;
    public static int notification_icon_background = 0;
    public static int notification_template_icon_bg = 0;
    public static int notification_template_icon_low_bg = 0;
    public static int notification_tile_bg = 0;
    public static int notify_panel_notification_icon_bg = 0;

    static
    {
      notification_action_background = 2131165305;
      notification_bg = 2131165306;
      notification_bg_low = 2131165307;
      notification_bg_low_normal = 2131165308;
      notification_bg_low_pressed = 2131165309;
      notification_bg_normal = 2131165310;
      notification_bg_normal_pressed = 2131165311;
      notification_icon_background = 2131165312;
      notification_template_icon_bg = 2131165314;
      notification_template_icon_low_bg = 2131165315;
      notification_tile_bg = 2131165316;
      notify_panel_notification_icon_bg = 2131165317;
    }

    private drawable()
    {
    }
  }

  public static final class id_2
  {
    public static int action_container = 0;
    public static int action_divider = 0;
    public static int action_image = 0;
    public static int action_text = 0;
    public static int actions = 0;
    public static int async = 0;
    public static int blocking = 0;
    public static int chronometer = 0;
    public static int forever = 0;
    public static int icon = 0;
    public static int icon_group = 0;
    public static int info = 0;
    public static int italic = 0;
    public static int line1 = 0;
    public static int line3 = 0;
    public static int normal = 0;
    public static int notification_background = 0;
    public static int notification_main_column = 0;
    public static int notification_main_column_container = 0;
    public static int right_icon = 0;
    public static int right_side = 0;
    public static int tag_transition_group = 0;
    public static int tag_unhandled_key_event_manager = 0;
    public static int tag_unhandled_key_listeners = 0;
    public static int text = 0;
    public static int text2 = 0;
    public static int time = 0;
    public static int title = 0;

    static
    {
      action_container = 2131230766;
      action_divider = 2131230768;
      action_image = 2131230769;
      action_text = 2131230775;
      actions = 2131230776;
      async = 2131230784;
      blocking = 2131230787;
      chronometer = 2131230795;
      forever = 2131230816;
      icon = 2131230822;
      icon_group = 2131230823;
      info = 2131230827;
      italic = 2131230828;
      line1 = 2131230831;
      line3 = 2131230832;
      normal = 2131230840;
      notification_background = 2131230841;
      notification_main_column = 2131230842;
      notification_main_column_container = 2131230843;
      right_icon = 2131230852;
      right_side = 2131230853;
      tag_transition_group = 2131230896;
      tag_unhandled_key_event_manager = 2131230897;
      tag_unhandled_key_listeners = 2131230898;
      text = 2131230900;
      text2 = 2131230901;
      time = 2131230905;
      title = 2131230906;
    }

    private id_2()
    {
    }
  }

  public static final class integer
  {
    public static int status_bar_notification_info_maxnum = 0;

    static
    {
      status_bar_notification_info_maxnum = 2131296262;
    }

    private integer()
    {
    }
  }

  public static final class layout
  {
    public static int notification_action = 0;
    public static int notification_action_tombstone = 0;
    public static int notification_template_custom_big = 0;
    public static int notification_template_icon_group = 0;
    public static int notification_template_part_chronometer = 0;
    public static int notification_template_part_time = 0;

    static
    {
      notification_action = 2131427362;
      notification_action_tombstone = 2131427363;
      notification_template_custom_big = 2131427364;
      notification_template_icon_group = 2131427365;
      notification_template_part_chronometer = 2131427366;
      notification_template_part_time = 2131427367;
    }

    private layout()
    {
    }
  }

  public static final class string
  {
    public static int status_bar_notification_info_overflow = 0;

    static
    {
      status_bar_notification_info_overflow = 2131624001;
    }

    private string()
    {
    }
  }

  public static final class style
  {
    public static int TextAppearance_Compat_Notification = 0;
    public static int TextAppearance_Compat_Notification_Info = 0;
    public static int TextAppearance_Compat_Notification_Line2 = 0;
    public static int TextAppearance_Compat_Notification_Time = 0;
    public static int TextAppearance_Compat_Notification_Title = 0;
    public static int Widget_Compat_NotificationActionContainer = 0;
    public static int Widget_Compat_NotificationActionText = 0;

    static
    {
      TextAppearance_Compat_Notification = 2131689718;
      TextAppearance_Compat_Notification_Info = 2131689719;
      TextAppearance_Compat_Notification_Line2 = 2131689720;
      TextAppearance_Compat_Notification_Time = 2131689721;
      TextAppearance_Compat_Notification_Title = 2131689722;
      Widget_Compat_NotificationActionContainer = 2131689833;
      Widget_Compat_NotificationActionText = 2131689834;
    }

    private style()
    {
    }
  }

  public static final class styleable
  {
    public static int[] ColorStateListItem;
    public static int ColorStateListItem_alpha;
    public static int ColorStateListItem_android_alpha;
    public static int ColorStateListItem_android_color;
    public static int ColorStateListItem_android_lStar;
    public static int ColorStateListItem_lStar;
    public static int[] FontFamily;
    public static int[] FontFamilyFont;
    public static int FontFamilyFont_android_font;
    public static int FontFamilyFont_android_fontStyle;
    public static int FontFamilyFont_android_fontVariationSettings;
    public static int FontFamilyFont_android_fontWeight;
    public static int FontFamilyFont_android_ttcIndex;
    public static int FontFamilyFont_font;
    public static int FontFamilyFont_fontStyle;
    public static int FontFamilyFont_fontVariationSettings;
    public static int FontFamilyFont_fontWeight;
    public static int FontFamilyFont_ttcIndex;
    public static int FontFamily_fontProviderAuthority;
    public static int FontFamily_fontProviderCerts;
    public static int FontFamily_fontProviderFallbackQuery;
    public static int FontFamily_fontProviderFetchStrategy;
    public static int FontFamily_fontProviderFetchTimeout;
    public static int FontFamily_fontProviderPackage;
    public static int FontFamily_fontProviderQuery;
    public static int FontFamily_fontProviderSystemFontFamily;
    public static int[] GradientColor;
    public static int GradientColor_android_centerColor;
    public static int GradientColor_android_centerX;
    public static int GradientColor_android_centerY;
    public static int GradientColor_android_endColor;
    public static int GradientColor_android_endX;
    public static int GradientColor_android_endY;
    public static int GradientColor_android_gradientRadius;
    public static int GradientColor_android_startColor;
    public static int GradientColor_android_startX;
    public static int GradientColor_android_startY;
    public static int GradientColor_android_tileMode;
    public static int GradientColor_android_type;
    public static int GradientColorItem_android_color;
    public static int GradientColorItem_android_offset;
    public static int[] GradientColorItem = new int[] { 16843173, 16844052 };

    static
    {
      GradientColorItem_android_color = 0;
      GradientColorItem_android_offset = 1;
      GradientColor = new int[] { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };

      GradientColor_android_startColor = 0;
      GradientColor_android_endColor = 1;
      GradientColor_android_type = 2;
      GradientColor_android_centerX = 3;
      GradientColor_android_centerY = 4;
      GradientColor_android_gradientRadius = 5;
      GradientColor_android_tileMode = 6;
      GradientColor_android_centerColor = 7;
      GradientColor_android_startX = 8;
      GradientColor_android_startY = 9;
      GradientColor_android_endX = 10;
      GradientColor_android_endY = 11;
      FontFamilyFont = new int[] { 16844082, 16844083, 16844095, 16844143, 16844144, 2130903173, 2130903183, 2130903184, 2130903185, 2130903334 };

      FontFamilyFont_android_font = 0;
      FontFamilyFont_android_fontWeight = 1;
      FontFamilyFont_android_fontStyle = 2;
      FontFamilyFont_android_ttcIndex = 3;
      FontFamilyFont_android_fontVariationSettings = 4;
      FontFamilyFont_font = 5;
      FontFamilyFont_fontStyle = 6;
      FontFamilyFont_fontVariationSettings = 7;
      FontFamilyFont_fontWeight = 8;
      FontFamilyFont_ttcIndex = 9;
      FontFamily = new int[] { 2130903175, 2130903176, 2130903177, 2130903178, 2130903179, 2130903180, 2130903181, 2130903182 };

      FontFamily_fontProviderAuthority = 0;
      FontFamily_fontProviderCerts = 1;
      FontFamily_fontProviderFallbackQuery = 2;
      FontFamily_fontProviderFetchStrategy = 3;
      FontFamily_fontProviderFetchTimeout = 4;
      FontFamily_fontProviderPackage = 5;
      FontFamily_fontProviderQuery = 6;
      FontFamily_fontProviderSystemFontFamily = 7;
      ColorStateListItem = new int[] { 16843173, 16843551, 16844359, 2130903081, 2130903204 };

      ColorStateListItem_android_color = 0;
      ColorStateListItem_android_alpha = 1;
      ColorStateListItem_android_lStar = 2;
      ColorStateListItem_alpha = 3;
      ColorStateListItem_lStar = 4;
    }

    private styleable()
    {
    }
  }
}
