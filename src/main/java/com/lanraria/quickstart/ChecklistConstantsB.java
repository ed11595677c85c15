/*
 * Groups the string resource ids for each checklist entry's title and description. ChecklistDialog
 * pairs each TITLE_ constant with the DESCRIPTION_ constant of the same name when it builds its
 * items.
 */
package com.lanraria.quickstart;

import com.lanraria.R;

public final class ChecklistConstantsB {

    public static final int TITLE_WATCHDOG = R.string.checklist_watchdog_title;
    public static final int TITLE_ADMIN_RIGHTS = R.string.checklist_admin_rights_title;
    public static final int TITLE_HOME_LAUNCHER = R.string.checklist_home_launcher_title;
    public static final int TITLE_ACCESSIBILITY = R.string.checklist_accessibility_title;
    public static final int TITLE_KEYGUARD = R.string.checklist_keyguard_title;
    public static final int TITLE_WATCHDOG_ACCESSIBILITY = R.string.checklist_watchdog_accessibility_title;

    /**
     * Listed in a different order from the titles; pairing is by name, so the order here carries
     * no meaning.
     */
    public static final int DESCRIPTION_WATCHDOG = R.string.checklist_watchdog_description;
    public static final int DESCRIPTION_WATCHDOG_ACCESSIBILITY = R.string.checklist_watchdog_accessibility_description;
    public static final int DESCRIPTION_HOME_LAUNCHER = R.string.checklist_home_launcher_description;
    public static final int DESCRIPTION_ACCESSIBILITY = R.string.checklist_accessibility_description;
    public static final int DESCRIPTION_KEYGUARD = R.string.checklist_keyguard_description;
    public static final int DESCRIPTION_ADMIN_RIGHTS = R.string.checklist_admin_rights_description;

}
