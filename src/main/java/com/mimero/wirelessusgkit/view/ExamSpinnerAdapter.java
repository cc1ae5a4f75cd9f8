/*
 * Shows each exam name through its string resource, looked up by name in the app package.
 */
package com.mimero.wirelessusgkit.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * The exam list of the examination popup. Each entry is an exam name, shown as the string
 * resource of that name; an entry with no such string (the "Examination" placeholder) shows as is.
 */
public class ExamSpinnerAdapter extends ArrayAdapter<String> {
    public ExamSpinnerAdapter(Context context, List<String> exams) {
        super(context, android.R.layout.simple_list_item_1, exams);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        Context context = getContext();
        // getIdentifier returns 0 when no string has that name, and the view then keeps the raw
        // name that the base adapter set.
        int id = context.getResources().getIdentifier(getItem(position), "string", context.getPackageName());
        if (id != 0) view.setText(id);
        return view;
    }
}
