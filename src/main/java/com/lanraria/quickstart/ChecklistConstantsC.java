/*
 * Mirrors view ids from the checklist layouts. ChecklistAdapter finds its four row views through
 * these, while ChecklistDialog looks up the list and checkbox through R.id directly.
 */
package com.lanraria.quickstart;

import com.lanraria.R;

public final class ChecklistConstantsC {

    public static final int DialogChecklist_CheckBox = R.id.DialogChecklist_CheckBox;
    public static final int DialogChecklistItem_Listview = R.id.DialogChecklistItem_Listview;
    public static final int TitleText = R.id.TitleText;
    public static final int DescriptionText = R.id.DescriptionText;
    public static final int ImageView_Icon = R.id.ImageView_Icon;
    public static final int StatusIcon = R.id.StatusIcon;

}
