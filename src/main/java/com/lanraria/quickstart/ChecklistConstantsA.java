/*
 * Holds the preference file and key that record whether the checklist shows on start, plus the
 * drawable ids used as item status icons.
 */
package com.lanraria.quickstart;

import com.lanraria.R;

public final class ChecklistConstantsA {

    public static final String PREF_NAME = "com.lanraria.checklist.displayoptions";
    public static final String PREF_SHOW_CHECKLIST_ON_START_KEY = "showOnStartup";

    public static final int STATUS_OK = R.drawable.status_ok;
    public static final int STATUS_OK_NOTINSTALLED = R.drawable.status_ok_notinstalled;
    public static final int STATUS_ERROR = R.drawable.status_error;

}
