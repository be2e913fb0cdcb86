/*
 * Runs a screen that lists tracks in a grid and reacts to taps. A playlist track starts
 * PlaylistFetcher with a listener that replaces the grid's tracks; any other track opens progress
 * dialog 3 and asks TrackMetadata for its tags with three callbacks. Those callback classes live
 * outside this activity and reach its private state through the static helpers, which take the
 * activity as owner. Dialog 2 always shows the one infoView, whose text views are refilled before
 * each showing.
 */
package com.bravato.jaiponggagakmp3;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the tracks of the string arrays in a grid. A tap on a playlist track fetches that playlist
 * and shows its tracks; a tap on any other track shows its info (dialog 2) once its tags are read.
 */
public class Audioplayer_1583494160_b4bbc6d021 extends Activity {

    /**
     * Holds the itemType reported with a failed playlist load.
     */
    String failedItemType;
    /**
     * The info fields are filled by the track info callbacks and copied into infoView by
     * updateTrackFields.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoPath;
    /**
     * Set to true by the callbacks just before dialog 2 is shown.
     */
    boolean trackInfoRequested;

    /** The track whose info is being read. */
    private AudioItem pendingTrack;
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    private TrackAdapter adapter;
    private ProgressBar loadingIndicator;
    /** The content of dialog 2. */
    private View infoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.track_grid);
        loadingIndicator = findViewById(R.id.loading_indicator);
        // Inflated once with no parent and reused: onCreateDialog builds dialog 2 around it, and
        // the helpers change its views in place.
        infoView = getLayoutInflater().inflate(R.layout.track_info, null);
        Resources res = getResources();
        // The grid's first tracks come from the four string arrays through PlaylistBuilder; only
        // the built playlist's track list is kept.
        tracks.addAll(new Playlist.PlaylistBuilder(null, null).addTracks(
                res.getStringArray(R.array.track_files),
                res.getStringArray(R.array.track_titles),
                res.getStringArray(R.array.track_descriptions),
                res.getStringArray(R.array.track_types)).build().tracks);
        adapter = new TrackAdapter(tracks, new TrackAdapter.OnTrackClickListener() {
            @Override
            public void onTrackClick(AudioItem item) {
                requestTrack(item);
            }
        });
        RecyclerView trackGrid = findViewById(R.id.track_grid);
        trackGrid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        trackGrid.setAdapter(adapter);
    }

    private void requestTrack(AudioItem item) {
        // The indicator stays visible until dismissLoading runs.
        loadingIndicator.setVisibility(View.VISIBLE);
        if ("playlist".equals(item.type)) {
            PlaylistFetcher.fetch(this, item,
                    new Audioplayer_1583494160_b4bbc6d021_PlaylistLoadListener(this, item));
        } else {
            pendingTrack = item;
            showDialog(3);
            // getFileStreamPath resolves item.path inside the app's files folder; the callbacks
            // close dialog 3 again.
            TrackMetadata.request(this, getFileStreamPath(item.path),
                    new Audioplayer_1583494160_b4bbc6d021_TrackInfoListener(this, item),
                    new Audioplayer_1583494160_b4bbc6d021_TrackInfoRunnable(this, item),
                    new Audioplayer_1583494160_b4bbc6d021_ToastErrorRunnable(this));
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog creates each id's dialog once and reuses it, while removeDialog discards it
        // so the next showDialog builds it anew.
        if (id == 2) {
            return new AlertDialog.Builder(this).setView(infoView)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.loading));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /** Shows the fetched playlist's tracks in place of the grid's. */
    static void applyPlaylistData(Audioplayer_1583494160_b4bbc6d021 owner, AudioItem item,
                                  Playlist playlist) {
        // The adapter holds this same list, so clearing and refilling it, then
        // notifyDataSetChanged, is enough to redraw the grid.
        owner.tracks.clear();
        owner.tracks.addAll(playlist.tracks);
        owner.adapter.notifyDataSetChanged();
        dismissLoading(owner);
    }

    static void clearPendingTrack(Audioplayer_1583494160_b4bbc6d021 owner) {
        owner.pendingTrack = null;
    }

    /** Puts the info fields into dialog 2's views. */
    static void updateTrackFields(Audioplayer_1583494160_b4bbc6d021 owner) {
        View view = owner.infoView;
        ((TextView) view.findViewById(R.id.info_title)).setText(owner.infoTitle);
        ((TextView) view.findViewById(R.id.info_artist)).setText(owner.infoArtist);
        ((TextView) view.findViewById(R.id.info_album)).setText(owner.infoAlbum);
        ((TextView) view.findViewById(R.id.info_year)).setText(owner.infoYear);
        ((TextView) view.findViewById(R.id.info_comment)).setText(owner.infoComment);
        ((TextView) view.findViewById(R.id.info_detail)).setText(owner.infoPath);
    }

    static void dismissLoading(Audioplayer_1583494160_b4bbc6d021 owner) {
        owner.loadingIndicator.setVisibility(View.GONE);
    }
}
