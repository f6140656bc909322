package androidx.compose.material3;

public final class R {

  private R() {}

  public static final class integer {

    public static int m3c_window_layout_in_display_cutout_mode;

    static {
      m3c_window_layout_in_display_cutout_mode = 2131165184;
    }

    private integer() {}
  }

  public static final class string {

    public static int m3c_bottom_sheet_collapse_description;

    public static int m3c_bottom_sheet_dismiss_description;

    public static int m3c_bottom_sheet_drag_handle_description;

    public static int m3c_bottom_sheet_expand_description;

    public static int m3c_bottom_sheet_pane_title;

    public static int m3c_date_input_headline;

    public static int m3c_date_input_headline_description;

    public static int m3c_date_input_invalid_for_pattern;

    public static int m3c_date_input_invalid_not_allowed;

    public static int m3c_date_input_invalid_year_range;

    public static int m3c_date_input_label;

    public static int m3c_date_input_no_input_description;

    public static int m3c_date_input_title;

    public static int m3c_date_picker_headline;

    public static int m3c_date_picker_headline_description;

    public static int m3c_date_picker_navigate_to_year_description;

    public static int m3c_date_picker_no_selection_description;

    public static int m3c_date_picker_scroll_to_earlier_years;

    public static int m3c_date_picker_scroll_to_later_years;

    public static int m3c_date_picker_switch_to_calendar_mode;

    public static int m3c_date_picker_switch_to_day_selection;

    public static int m3c_date_picker_switch_to_input_mode;

    public static int m3c_date_picker_switch_to_next_month;

    public static int m3c_date_picker_switch_to_previous_month;

    public static int m3c_date_picker_switch_to_year_selection;

    public static int m3c_date_picker_title;

    public static int m3c_date_picker_today_description;

    public static int m3c_date_picker_year_picker_pane_title;

    public static int m3c_date_range_input_invalid_range_input;

    public static int m3c_date_range_input_title;

    public static int m3c_date_range_picker_day_in_range;

    public static int m3c_date_range_picker_end_headline;

    public static int m3c_date_range_picker_scroll_to_next_month;

    public static int m3c_date_range_picker_scroll_to_previous_month;

    public static int m3c_date_range_picker_start_headline;

    public static int m3c_date_range_picker_title;

    public static int m3c_dialog;

    public static int m3c_dropdown_menu_collapsed;

    public static int m3c_dropdown_menu_expanded;

    public static int m3c_dropdown_menu_toggle;

    public static int m3c_search_bar_search;

    public static int m3c_snackbar_dismiss;

    public static int m3c_suggestions_available;

    public static int m3c_time_picker_am;

    public static int m3c_time_picker_hour;

    public static int m3c_time_picker_hour_24h_suffix;

    public static int m3c_time_picker_hour_selection;

    public static int m3c_time_picker_hour_suffix;

    public static int m3c_time_picker_hour_text_field;

    public static int m3c_time_picker_minute;

    public static int m3c_time_picker_minute_selection;

    public static int m3c_time_picker_minute_suffix;

    public static int m3c_time_picker_minute_text_field;

    public static int m3c_time_picker_period_toggle_description;

    public static int m3c_time_picker_pm;

    public static int m3c_tooltip_long_press_label;

    public static int m3c_tooltip_pane_description;

    static {
      m3c_bottom_sheet_collapse_description = 2131361821;
      m3c_bottom_sheet_dismiss_description = 2131361822;
      m3c_bottom_sheet_drag_handle_description = 2131361823;
      m3c_bottom_sheet_expand_description = 2131361824;
      m3c_bottom_sheet_pane_title = 2131361825;
      m3c_date_input_headline = 2131361826;
      m3c_date_input_headline_description = 2131361827;
      m3c_date_input_invalid_for_pattern = 2131361828;
      m3c_date_input_invalid_not_allowed = 2131361829;
      m3c_date_input_invalid_year_range = 2131361830;
      m3c_date_input_label = 2131361831;
      m3c_date_input_no_input_description = 2131361832;
      m3c_date_input_title = 2131361833;
      m3c_date_picker_headline = 2131361834;
      m3c_date_picker_headline_description = 2131361835;
      m3c_date_picker_navigate_to_year_description = 2131361836;
      m3c_date_picker_no_selection_description = 2131361837;
      m3c_date_picker_scroll_to_earlier_years = 2131361838;
      m3c_date_picker_scroll_to_later_years = 2131361839;
      m3c_date_picker_switch_to_calendar_mode = 2131361840;
      m3c_date_picker_switch_to_day_selection = 2131361841;
      m3c_date_picker_switch_to_input_mode = 2131361842;
      m3c_date_picker_switch_to_next_month = 2131361843;
      m3c_date_picker_switch_to_previous_month = 2131361844;
      m3c_date_picker_switch_to_year_selection = 2131361845;
      m3c_date_picker_title = 2131361846;
      m3c_date_picker_today_description = 2131361847;
      m3c_date_picker_year_picker_pane_title = 2131361848;
      m3c_date_range_input_invalid_range_input = 2131361849;
      m3c_date_range_input_title = 2131361850;
      m3c_date_range_picker_day_in_range = 2131361851;
      m3c_date_range_picker_end_headline = 2131361852;
      m3c_date_range_picker_scroll_to_next_month = 2131361853;
      m3c_date_range_picker_scroll_to_previous_month = 2131361854;
      m3c_date_range_picker_start_headline = 2131361855;
      m3c_date_range_picker_title = 2131361856;
      m3c_dialog = 2131361857;
      m3c_dropdown_menu_collapsed = 2131361858;
      m3c_dropdown_menu_expanded = 2131361859;
      m3c_dropdown_menu_toggle = 2131361860;
      m3c_search_bar_search = 2131361861;
      m3c_snackbar_dismiss = 2131361862;
      m3c_suggestions_available = 2131361863;
      m3c_time_picker_am = 2131361864;
      m3c_time_picker_hour = 2131361865;
      m3c_time_picker_hour_24h_suffix = 2131361866;
      m3c_time_picker_hour_selection = 2131361867;
      m3c_time_picker_hour_suffix = 2131361868;
      m3c_time_picker_hour_text_field = 2131361869;
      m3c_time_picker_minute = 2131361870;
      m3c_time_picker_minute_selection = 2131361871;
      m3c_time_picker_minute_suffix = 2131361872;
      m3c_time_picker_minute_text_field = 2131361873;
      m3c_time_picker_period_toggle_description = 2131361874;
      m3c_time_picker_pm = 2131361875;
      m3c_tooltip_long_press_label = 2131361876;
      m3c_tooltip_pane_description = 2131361877;
    }

    private string() {}
  }

  public static final class style {

    public static int EdgeToEdgeFloatingDialogTheme;

    public static int EdgeToEdgeFloatingDialogWindowTheme;

    static {
      EdgeToEdgeFloatingDialogTheme = 2131427329;
      EdgeToEdgeFloatingDialogWindowTheme = 2131427330;
    }

    private style() {}
  }
}
