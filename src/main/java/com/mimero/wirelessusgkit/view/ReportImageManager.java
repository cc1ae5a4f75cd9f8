/*
 * Keeps the app's report images in one list behind a lazily made singleton and serves them to list
 * views as image views. Each change notifies the attached views.
 */
package com.mimero.wirelessusgkit.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * The images saved for the report, one list for the app, and the adapter that shows them as
 * thumbnails in the fragment's image list popup.
 */
public class ReportImageManager extends BaseAdapter {
    private static ReportImageManager instance;
    /**
     * Kept in the order the images were added; adapter positions are indexes into this list.
     */
    private final List<ReportImage> images = new ArrayList<>();

    /**
     * The context is not used; callers may pass null.
     */
    public static synchronized ReportImageManager getInstance(Context context) {
        if (instance == null) instance = new ReportImageManager();
        return instance;
    }

    public void clear() {
        images.clear();
        // Notifying after each change makes any attached list redraw.
        notifyDataSetChanged();
    }

    public void addImage(ReportImage image) {
        images.add(image);
        notifyDataSetChanged();
    }

    @Override public int getCount() { return images.size(); }
    @Override public Object getItem(int position) { return images.get(position); }
    @Override public long getItemId(int position) { return position; }

    /**
     * An image view as wide as the list, as tall as the image's aspect needs.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled ImageView is reused; any other view is replaced by a new one.
        ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(parent.getContext());
        view.setAdjustViewBounds(true);
        view.setPadding(4, 4, 4, 4);
        view.setImageBitmap(images.get(position).bitmap);
        return view;
    }
}
