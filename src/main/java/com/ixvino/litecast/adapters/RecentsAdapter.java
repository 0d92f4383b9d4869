/*
 * Binds each download to a row inflated from the layout resource given at construction, or to a
 * recycled row from the list, showing its name and folder.
 */
package com.ixvino.litecast.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixvino.litecast.objects.Download;

import java.util.List;

/**
 * Shows a downloaded file's name in text1 and its folder in text2.
 */
public class RecentsAdapter extends ArrayAdapter<Download> {
    private final int mResource;

    public RecentsAdapter(Context context, int resource, List<Download> recents) {
        super(context, resource, recents);
        mResource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Both text views are set on every call, so a reused row shows nothing of its earlier
        // item.
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(mResource, parent, false);
        // Unlike PodcastAdapter, text2 is not checked for null here, so the layout needs both
        // text1 and text2.
        Download download = getItem(position);

        ((TextView) view.findViewById(android.R.id.text1)).setText(download.name);
        ((TextView) view.findViewById(android.R.id.text2)).setText(download.source);
        return view;
    }
}
