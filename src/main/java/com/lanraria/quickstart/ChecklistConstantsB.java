package com.lanraria.quickstart;

/**
 * Each TITLE_ constant is paired with the matching DESCRIPTION_ constant for one checklist entry.
 * ChecklistDialog.buildItems decides which entries appear and in what order.
 */
public final class ChecklistConstantsB {

    public static final int TITLE_WATCHDOG = 2131820642;
    public static final int TITLE_ADMIN_RIGHTS = 2131820633;
    public static final int TITLE_HOME_LAUNCHER = 2131820635;
    public static final int TITLE_ACCESSIBILITY = 2131820631;
    public static final int TITLE_KEYGUARD = 2131820637;
    public static final int TITLE_WATCHDOG_ACCESSIBILITY = 2131820639;

    public static final int DESCRIPTION_WATCHDOG = 2131820643;
    public static final int DESCRIPTION_WATCHDOG_ACCESSIBILITY = 2131820638;
    public static final int DESCRIPTION_HOME_LAUNCHER = 2131820634;
    public static final int DESCRIPTION_ACCESSIBILITY = 2131820630;
    public static final int DESCRIPTION_KEYGUARD = 2131820636;
    public static final int DESCRIPTION_ADMIN_RIGHTS = 2131820632;

}
