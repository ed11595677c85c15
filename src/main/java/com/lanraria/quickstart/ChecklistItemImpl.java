package com.lanraria.quickstart;

/**
 * A checklist entry with fixed resource ids, as ChecklistDialog.buildItems creates them.
 */
public class ChecklistItemImpl implements ChecklistItem {

    private final int iconRes;
    private final int titleRes;
    private final int descriptionRes;
    private final int statusIconRes;

    public ChecklistItemImpl(int iconRes, int titleRes, int descriptionRes, int statusIconRes) {
        this.iconRes = iconRes;
        this.titleRes = titleRes;
        this.descriptionRes = descriptionRes;
        this.statusIconRes = statusIconRes;
    }

    @Override
    public int getStatusIconRes() {
        return statusIconRes;
    }

    @Override
    public int getTitleRes() {
        return titleRes;
    }

    @Override
    public int getIconRes() {
        return iconRes;
    }

    @Override
    public int getDescriptionRes() {
        return descriptionRes;
    }
}
