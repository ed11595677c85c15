package com.lanraria.quickstart;

public final class ChecklistConstantsA {

    /**
     * Shared preferences file and key behind the checklist's "show on startup" option.
     */
    public static final String PREF_NAME = "com.lanraria.checklist.displayoptions";
    public static final String PREF_SHOW_CHECKLIST_ON_START_KEY = "showOnStartup";

    public static final int STATUS_OK = 2131230869;
    public static final int STATUS_OK_NOTINSTALLED = 2131230874;
    public static final int STATUS_ERROR = 2131230866;

}
