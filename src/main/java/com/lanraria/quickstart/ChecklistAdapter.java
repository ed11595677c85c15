/*
 * Binds ChecklistItem objects to rows of a list. Each row is inflated from dialog_checklist_item,
 * or reused when the list passes back a recycled view, and is then filled with the item's icon,
 * title, description and status image. ChecklistDialog supplies the items and a Log, and the Log
 * receives any resource lookup failure.
 */
package com.lanraria.quickstart;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanraria.R;
import com.lanraria.util.Log;

import java.util.List;
import java.util.Objects;

import validation.ArgumentChecks;

/**
 * Adapter that connects Items to their layout.
 */

public class ChecklistAdapter extends ArrayAdapter<ChecklistItem>{

    /**
     * Required; the constructor rejects a null logger before the adapter can be used.
     */
    private final Log log;

    ChecklistAdapter(Context context, Log log, int textViewResourceId, List<ChecklistItem> objects) {
        super(context, textViewResourceId, objects);
        ArgumentChecks.checkNotNull(log, "srLogger");
        this.log = log;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if(view == null){
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = Objects.requireNonNull(inflater).inflate(R.layout.dialog_checklist_item, null);
        }

        // A NotFoundException from any of the four setters is logged, and the row is returned as
        // far as it got. A null item still throws, because only that exception is caught.
        ChecklistItem item = getItem(position);
        try {
            ((ImageView) view.findViewById(ChecklistConstantsC.ImageView_Icon)).setImageResource(Objects.requireNonNull(item).getIconRes());
            ((TextView)view.findViewById(ChecklistConstantsC.TitleText)).setText(item.getTitleRes());
            ((TextView)view.findViewById(ChecklistConstantsC.DescriptionText)).setText(item.getDescriptionRes());
            ((ImageView) view.findViewById(ChecklistConstantsC.StatusIcon)).setImageResource(item.getStatusIconRes());
        } catch (Resources.NotFoundException e) {
            log.e("LanraRia", 0, "Checklist error", e);
        }

        return view;
    }
}
