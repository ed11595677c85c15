package com.lanraria.quickstart;

/**
 * TitleText, DescriptionText, ImageView_Icon and StatusIcon are looked up by
 * ChecklistAdapter.getView in every row.
 */
public final class ChecklistConstantsC {

    public static final int DialogChecklist_CheckBox = 2131296369;
    public static final int DialogChecklistItem_Listview = 2131296370;
    public static final int TitleText = 2131296372;
    public static final int DescriptionText = 2131296371;
    public static final int ImageView_Icon = 2131296373;
    public static final int StatusIcon = 2131296374;

}
