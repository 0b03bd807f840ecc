/*
 * Plays one video from the device inside a container supplied by the caller, reusing a single
 * layout that is inflated on the first play. Each play stops any earlier video, moves the layout
 * into the new container and loads the file on a background task while a spinner shows, then
 * starts playback. When the first frame renders, the info panel is hidden if it was showing, the
 * item's placeholder is removed and the controller is shown or hidden. Fullscreen and info events
 * re-run the same visibility check once the views exist.
 */
package com.amazon.photos.importer.view;

import amazon.widget.MediaController;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.amazon.photos.importer.AppContext;
import com.amazon.photos.importer.R;
import com.amazon.photos.importer.model.Event;
import com.amazon.photos.importer.model.MtpHandle;
import com.amazon.photos.importer.view.anim.VisibilityAnimator;
import com.squareup.otto.Subscribe;

import java.io.File;

// scoped and wired up to ViewManager
public class VideoPlayer {
    private final AppContext app = AppContext.busRegister(this);
    /**
     * Set true only at the end of inflate; every other method checks it first because the view
     * fields stay null until then.
     */
    private boolean inflated = false;
    private RelativeLayout root;
    private VideoView videoView;
    private ProgressBar spinner;
    private MediaController mediaController;
    private VisibilityAnimator anim;

    // video view, controller and spinner live in one layout so it can be attached to any container
    void inflate(ViewGroup container) {
        root = (RelativeLayout) app.activity.getLayoutInflater().inflate(R.layout.video, container, false);
        videoView = (VideoView) root.findViewById(R.id.videoView);

        mediaController = (MediaController) root.findViewById(R.id.videoController);
        mediaController.setAnchorView(videoView);
        // Drawable alpha runs 0 to 255, so 160 leaves the controller background about 63% opaque.
        mediaController.getBackground().setAlpha(160);
        videoView.setMediaController(mediaController);

        spinner = (ProgressBar) root.findViewById(R.id.videoSpinner);
        // The animator drives only the controller, not the video view or spinner.
        anim = new VisibilityAnimator(root.getContext(), mediaController, R.anim.slide_in_up, R.anim.slide_out_down);
        inflated = true;
    }

    VideoPlayer play(final MtpHandle videoHandle, ViewGroup container, final SingleItemView itemView) {
        if (!inflated)
            inflate(container);

        // Stops any earlier video and removes root from its old parent, since addView throws if
        // the child already has a parent.
        detachFromView();
        // Inserting at the info panel's index puts the player below that panel in drawing order,
        // so the panel stays on top; if no panel is found the index is -1 and the player is
        // appended.
        container.addView(root, container.indexOfChild(container.findViewById(R.id.info_panel)));

        AsyncTask<Void, Void, File> loadVideo = new AsyncTask<Void, Void, File>() {
            @Override
            protected void onPreExecute() {
                // Runs on the main thread before loading, so the spinner shows while the video and
                // controller stay hidden.
                spinner.setVisibility(View.VISIBLE);
                videoView.setVisibility(View.INVISIBLE);
                mediaController.setVisibility(View.INVISIBLE);
            }

            @Override
            protected File doInBackground(Void... params) {
                // The file fetch runs off the main thread; onPostExecute then gets the result back
                // on the main thread.
                return app.assets.getFile(videoHandle);
            }

            @Override
            protected void onPostExecute(File file) {
                Uri videoUri = Uri.fromFile(file);
                videoView.setVideoURI(videoUri);
                videoView.setVisibility(View.VISIBLE);
                videoView.start();
                spinner.setVisibility(View.INVISIBLE);
            }
        };

        // The listener is attached before execute, so it is in place before start is called in
        // onPostExecute.
        videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
                boolean consumed = true;
                switch (what) {
                    // Fires when the first frame is drawn, so the placeholder stays until real
                    // video is on screen.
                    case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                        if (app.view.previewPager.showInfo)
                            app.view.toggleInfo(); // hide info

                        itemView.hidePlaceholder();
                        updateControllerVisibility();
                        break;
                    default:
                        // Other info codes are reported as not handled.
                        consumed = false;
                }
                return consumed;
            }
        });

        loadVideo.execute();
        return this;
    }

    private void updateControllerVisibility() {
        // Example: action bar visible and info hidden gives slide in plus show; if either
        // condition fails the controller slides out.
        if (app.view.actionBar.visible() && !app.view.previewPager.showInfo) {
            anim.show();
            mediaController.show();
        } else {
            anim.hide();
        }
    }

    void detachFromView() {
        if (inflated) {
            // Playback is stopped before the layout leaves its parent, so no video keeps running
            // while detached.
            videoView.stopPlayback();
            ViewGroup prevParent = (ViewGroup) root.getParent();
            if (prevParent != null)
                prevParent.removeView(root);
        }
    }

    void stop() {
        if (inflated)
            videoView.stopPlayback();
    }

    void destroy() {
        if (inflated)
            videoView.stopPlayback();
    }

    @Subscribe public void fullScreen(Event.Fullscreen e) {
        if (inflated)
            updateControllerVisibility();
    }

    @Subscribe public void showInfo(Event.ShowInfo e) {
        if (inflated)
            updateControllerVisibility();
    }
}
