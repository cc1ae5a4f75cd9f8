package com.mimero.wirelessusgkit.view;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

public class ExamSpinnerAdapter extends ArrayAdapter<String> {
    public ExamSpinnerAdapter(Context context, List<String> exams) {
        super(context, android.R.layout.simple_list_item_1, exams);
    }
}
