/*
 * Fills the movie actions view for one JiggleMovie and wires its play, share and delete buttons.
 * init must be called with a view that contains the expected ids, as JiggleMovieActionsDlg does.
 * It shows the file name, its size and a thumbnail scaled to 60dp high. Play opens the file in a
 * video viewer. Share registers the file in MediaStore and sends the returned content uri through
 * a chooser. Delete asks for confirmation, removes the file and then tells the Listener, which is
 * how the list learns of the change.
 */
package com.syrorio.rewinder;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;
import android.provider.MediaStore.Video;
import android.provider.MediaStore.Video.VideoColumns;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.DecimalFormat;

public class JiggleMovieDetails {

    /**
     * The movie whose file these actions work on.
     */
    JiggleListFragment.JiggleMovie jm;
    /**
     * Informed after a confirmed delete. It may be null, in which case nothing outside is told.
     */
    Listener listener ;

    public JiggleMovieDetails(JiggleListFragment.JiggleMovie jm, Listener listener) {
        this.jm = jm;
        this.listener = listener;
    }



    /**
     * Fills the views and sets the click handlers. The thumbnail is made here on the calling
     * thread.
     */
    public void init(View view, final Context context) {


        TextView filenameView = (TextView) view.findViewById(R.id.name);
        filenameView.setText(jm.getName());

        TextView filesizeView = (TextView) view.findViewById(R.id.filesize);
        long len = new File(jm.path).length();
        DecimalFormat df = new DecimalFormat("#.#");
        String lenS;
        // Sizes use units of 1000, not 1024. 532000 bytes gives "532 kb" by integer division.
        // 2300000 bytes gives "2.3 Mb", with at most one decimal digit.
        if (len < 1000000) {
            lenS = (len / 1000) + " kb";
        } else {
            lenS = df.format(len / 1000000.0) + " Mb";
        }
        filesizeView.setText(lenS);

        ImageView thumbNailIcon = (ImageView) view.findViewById(R.id.thumbNailIcon);
        // MINI_KIND is the larger thumbnail size; the list rows use MICRO_KIND. The result can be
        // null, which the width step below handles.
        Bitmap bm = ThumbnailUtils.createVideoThumbnail(jm.path, MediaStore.Video.Thumbnails.MINI_KIND);
        thumbNailIcon.setImageBitmap(bm);
        // scale the thumbnail to a fixed height, keeping its aspect ratio
        float heightInDP = 60;
        int h = (int) VideoJob.convertDpToPixel(heightInDP, context.getResources());
        // Width keeps the bitmap's aspect ratio at a 60dp height: a 320x240 bitmap gives 80dp
        // wide. Without a thumbnail the space stays square.
        int w = bm == null ? h : (int) VideoJob.convertDpToPixel(bm.getWidth() * heightInDP / bm.getHeight(), context.getResources());
        // The size is written into the existing layout params before the view is laid out,
        // overriding the layout file's size.
        thumbNailIcon.getLayoutParams().height = h;
        thumbNailIcon.getLayoutParams().width = w;

        Button playButton = (Button) view.findViewById(R.id.playButton);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    // ACTION_VIEW with a file uri and the video/mp4 type lets an installed player
                    // pick the file. If no activity can handle it, the catch shows a toast instead
                    // of crashing.
                    Intent tostart = new Intent(Intent.ACTION_VIEW);
                    File file = new File(jm.path);
                    Uri uri = Uri.fromFile(file);
                    tostart.setDataAndType(uri, "video/mp4");
                    context.startActivity(tostart);

                } catch (Exception ex) {
                    Toast.makeText(context, "Unable to launch video player:  " + ex.toString(), Toast.LENGTH_LONG).show();
                    ex.printStackTrace();
                }
            }
        });

        Button shareButton = (Button) view.findViewById(R.id.shareButton);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press inserts a new MediaStore row for the file. DATE_ADDED is stored in
                // seconds, not milliseconds.
                ContentValues content = new ContentValues(4);
                content.put(VideoColumns.TITLE, "Jiggle Movie");
                content.put(VideoColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
                content.put(Video.Media.MIME_TYPE, "video/mp4");
                content.put(MediaColumns.DATA, jm.path);
                ContentResolver resolver = context.getContentResolver();
                Uri uri = resolver.insert(Video.Media.EXTERNAL_CONTENT_URI, content);
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("video/mp4");
                // The content uri returned by the insert is shared, not the raw file path.
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                context.startActivity(Intent.createChooser(intent, "Upload video via:"));

            }
        });


        Button delButton = (Button) view.findViewById(R.id.delButton);
        delButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the "Yes" button deletes; "No" just closes the prompt.
                new AlertDialog.Builder(context)
                        .setMessage("Delete this movie?")
                        .setPositiveButton("Yes",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface arg0,
                                                        int arg1) {
                                        // The listener runs after the file removal has been
                                        // attempted. From the list, it closes the dialog and
                                        // removes the row.
                                        new File(jm.path).delete();
                                        if (listener != null)
                                            listener.onDelete();
                                    }
                                }).setNegativeButton("No",new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    }).show();
            }
        });
    }


    /**
     * Callback for a confirmed delete. It is set through the constructor.
     */
    public interface Listener {
        public void onDelete();
    }

}
