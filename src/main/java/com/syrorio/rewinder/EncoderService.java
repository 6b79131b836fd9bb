/*
 * Runs the shared VideoJob's encoder inside a foreground service, then replaces the current
 * activity with MovieResultsActivity unless the job's cancel flag was set.
 */
package com.syrorio.rewinder;

import android.app.Activity;
import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;

public class EncoderService extends IntentService {

    private int result = Activity.RESULT_CANCELED;

    public EncoderService() {
        super("EncoderService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Notification noti = new Notification.Builder(this)
                .setContentTitle("my notification").build();
        // The service is moved to the foreground before the long encode begins, so the system
        // treats it as user-visible work while it runs.
        startForeground(1, noti);

        VideoJob.job.startEncoder();
        // The cancel flag is read only after startEncoder returns.
        if (!VideoJob.job.cancel) {
            VideoJob.job.currentActivity.finish();
            Intent i = new Intent(VideoJob.job.currentActivity, MovieResultsActivity.class);
            VideoJob.job.currentActivity.startActivity(i);
        }

    }

}
