/*
 * Shows the movie files found in the job's base directory as a list, with the names that sort last
 * at the top. onCreateView builds JiggleMovie entries and the adapter, then starts
 * loadBitmapsInBackground. That thread fills in each movie's thumbnail and asks the adapter to
 * redraw on the current activity's UI thread. Tapping a row opens JiggleMovieActionsDlg with a
 * JiggleMovieDetails. Its delete callback closes the dialog and removes the movie from the
 * adapter.
 */
package com.syrorio.rewinder;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiggleListFragment extends ListFragment {

    Logger log = LoggerFactory.getLogger(JiggleListFragment.class);
    public JiggleListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ArrayList<JiggleMovie> arr = new ArrayList<JiggleMovie>();
        File dir = new File(VideoJob.job.getBasePath());
        if (dir.exists()) {
            File[] files = dir.listFiles();
            // Files compare by their path strings, so the reverse order puts later-sorting names
            // first: "2b.mp4" comes before "2a.mp4".
            Arrays.sort(files, Collections.reverseOrder());
            for (File f : files) {
                // Only entries whose name starts with "2" become movies. Any other files in the
                // directory are not listed.
                if (f.getName().startsWith("2")) {
                    JiggleMovie jm = new JiggleMovie();
                    jm.path = f.getAbsolutePath();
                    arr.add(jm);
                }
            }
        }
        adapter = new JiggleListAdapter(getActivity(), R.layout.list_item_jiggle_movie, arr);
        setListAdapter(adapter);

        loadBitmapsInBackground();

        // The list view itself comes from ListFragment's default layout. The adapter set above
        // supplies its rows.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    void loadBitmapsInBackground() {
        // a copy, so that deleting a movie meanwhile doesn't shift the list under the thread
        final List<JiggleMovie> movies = new ArrayList<JiggleMovie>(adapter.data);
        new Thread() {
            public void run() {
                for (int i = 0; i < movies.size(); i++) {
                    JiggleMovie jm = movies.get(i);

                    // The bitmap stays null when no thumbnail can be made; getView then shows
                    // no image in that row.
                    jm.bm = ThumbnailUtils.createVideoThumbnail(jm.path, MediaStore.Video.Thumbnails.MICRO_KIND);
                    // The adapter may only be notified on the UI thread. A redraw is posted after
                    // each thumbnail, so rows gain their images one at a time.
                    VideoJob.job.currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged ();
                        }
                    });
                }
            }
        }.start();
    }

    @Override
    public void onListItemClick(ListView l, View v, final int position, long id) {

        log.info("onListItemClick pos = " + position + " id = " + id);

        // getItem reads the adapter's current list, so positions already account for movies
        // removed by earlier deletes.
        final JiggleMovie jm = adapter.getItem(position);


        final JiggleMovieActionsDlg dlg = new JiggleMovieActionsDlg();
        // adapter.remove works on the same list the adapter holds as data, so getView stops
        // showing the deleted movie.
        dlg.jmd = new JiggleMovieDetails(jm, new JiggleMovieDetails.Listener() {
            @Override
            public void onDelete() {
                dlg.dismiss();
                adapter.remove(jm);
            }
        });
        dlg.show(getFragmentManager(), "fragment_jiggle_movie_actions");


    }

    /**
     * One movie file: path is its absolute path, and bm stays null until the background loader
     * sets a thumbnail.
     */
    static class JiggleMovie {

        public String path;
        public Bitmap bm;

        public String getName() {
            // Takes the text after the last "/": "/a/b/m.mp4" gives "m.mp4". With no slash,
            // lastIndexOf returns -1 and the whole path comes back.
            int idx = path.lastIndexOf("/");
            return path.substring(idx + 1);
        }

    }

    /**
     * Builds list rows from JiggleMovie entries. data is the same list handed to ArrayAdapter, so
     * getView's data.get(position) sees the adapter's removals.
     */
    static class JiggleListAdapter extends ArrayAdapter<JiggleMovie> {
        Context context;
        int layoutResourceId;
        List<JiggleMovie> data = null;

        public JiggleListAdapter(Context context, int layoutResourceId, List<JiggleMovie> data) {
            super(context, layoutResourceId, data);
            this.layoutResourceId = layoutResourceId;
            this.context = context;
            this.data = data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;

            if (row == null) {
                // The context must be an Activity for this cast; the fragment passes
                // getActivity().
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);
            }

            ImageView imgView = (ImageView) row.findViewById(R.id.clipImage);
            TextView titleView = (TextView) row.findViewById(R.id.text);
            JiggleMovie clip = data.get(position);

            // Rows are recycled, so without a bitmap the image the reused row last showed is
            // cleared.
            if (clip.bm != null)
                imgView.setImageBitmap(clip.bm);
            else
                imgView.setImageDrawable(null);

            titleView.setText(clip.getName());


            return row;
        }
    }
}
