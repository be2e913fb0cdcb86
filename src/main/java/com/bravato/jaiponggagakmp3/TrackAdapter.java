/*
 * Feeds a RecyclerView with one plain TextView per track, showing the track's title, and forwards
 * a tap to the listener with the track at that position. The list is kept by reference, so changes
 * to it show only after the adapter is notified.
 */
package com.bravato.jaiponggagakmp3;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/** The track grid of a screen: one cell a track, showing its title; a tap hands the track on. */
final class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.TrackHolder> {

    interface OnTrackClickListener {
        void onTrackClick(AudioItem item);
    }

    private final List<AudioItem> tracks;
    private final OnTrackClickListener listener;

    TrackAdapter(List<AudioItem> tracks, OnTrackClickListener listener) {
        this.tracks = tracks;
        this.listener = listener;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Cells are built in code with no layout file; setPadding takes pixels, not dp.
        TextView cell = new TextView(parent.getContext());
        cell.setPadding(24, 32, 24, 32);
        return new TrackHolder(cell);
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        final AudioItem item = tracks.get(position);
        ((TextView) holder.itemView).setText(item.title);
        // A new click listener is set on every bind, so a recycled cell reports the track it shows
        // now rather than one it showed before.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onTrackClick(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return tracks.size();
    }

    static final class TrackHolder extends RecyclerView.ViewHolder {
        TrackHolder(View itemView) {
            super(itemView);
        }
    }
}
