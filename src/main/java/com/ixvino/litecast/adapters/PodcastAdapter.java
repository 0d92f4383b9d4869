/*
 * Binds each podcast of a list to a row inflated from the layout resource given at construction,
 * or to a recycled row the list hands back, with one podcast per row in list order.
 */
package com.ixvino.litecast.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixvino.litecast.objects.Podcast;

import java.util.List;

/**
 * Shows a podcast's name in text1 and, where the layout has text2, its date. A podcast with
 * fetching disabled is shown greyed out.
 */
public class PodcastAdapter extends ArrayAdapter<Podcast> {
    private final int mResource;

    public PodcastAdapter(Context context, int resource, List<Podcast> podcasts) {
        super(context, resource, podcasts);
        mResource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its old text and enabled state, so each is set again below and
        // nothing shows through from the podcast it held before.
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(mResource, parent, false);
        Podcast podcast = getItem(position);

        TextView text1 = view.findViewById(android.R.id.text1);
        text1.setText(podcast.name);
        // Only the value 1 greys the row; 0 or any other value leaves it enabled.
        text1.setEnabled(podcast.disableFetch != 1);

        TextView text2 = view.findViewById(android.R.id.text2);
        // With a layout that has no text2, only the name is shown.
        if (text2 != null)
            text2.setText(podcast.date);
        return view;
    }
}
