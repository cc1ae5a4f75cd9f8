package com.mimero.wirelessusgkit.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class ReportImageManager extends BaseAdapter {
    private static ReportImageManager instance;
    private final List<ReportImage> images = new ArrayList<>();

    public static synchronized ReportImageManager getInstance(Context context) {
        if (instance == null) instance = new ReportImageManager();
        return instance;
    }

    public void clear() {}
    public void addImage(ReportImage image) {}
    @Override public int getCount() { return images.size(); }
    @Override public Object getItem(int position) { return images.get(position); }
    @Override public long getItemId(int position) { return position; }
    @Override public View getView(int position, View convertView, ViewGroup parent) { return convertView; }
}
