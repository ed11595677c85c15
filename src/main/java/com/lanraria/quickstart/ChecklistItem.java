package com.lanraria.quickstart;

/**
 * Each getter returns a resource id that ChecklistAdapter passes to setImageResource or setText.
 */
public interface ChecklistItem {

    int getStatusIconRes();

    int getTitleRes();

    int getIconRes();

    int getDescriptionRes();

}
