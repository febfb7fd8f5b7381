/*
 * Downloads a publication's attachment over HTTP on a background thread, resumes from whatever
 * part of the target file already exists, and unpacks .fpk archives into a folder beside it.
 * onPreExecute reads the existing length into progress. doInBackground sends a byte range, appends
 * to the file and publishes progress. onPostExecute reports the outcome through
 * OnDownloadFinishListener and a toast. doInBackground always returns null, so the outcome travels
 * in the shared state field, which pause and abort change from outside while also closing the
 * connection.
 */
package com.quavavia.hmiedicola.Kiosk.data;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.quavavia.hmiedicola.Kiosk.R;
import com.quavavia.hmiedicola.Kiosk.data.object.Publication;
import com.quavavia.libs.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask extends AsyncTask<Void, Integer, Boolean>
{
    private static final String _TAG = DownloadTask.class.getSimpleName();

    private Publication publication;
    /**
     * Starts as RUNNING; only pause, abort or a failed transfer move it away, and onPostExecute
     * treats a state still RUNNING as a completed download.
     */
    private int state;
    /**
     * Bytes in the file so far, including any part present before the task started; it is both the
     * Range offset and the value shown on the progress bar.
     */
    int progress = 0;
    int size;
    /**
     * Expected final file length: the resume offset plus the body length the server reports.
     */
    int completeSize;
    HttpURLConnection connection;
    ProgressBar progressBar;
    OnDownloadFinishListener downloadFinishListener;
    Context context;

    /**
     * Values of state, also passed to OnDownloadFinishListener; COMPLETED is only ever reported
     * and is never stored in state.
     */
    public static final int ABORTED = 0;
    public static final int COMPLETED = 1;
    public static final int PAUSED = 2;
    public static final int RUNNING = 3;


    public DownloadTask(ProgressBar progressBar, Publication publication, Context context)
    {
        state = RUNNING;
        this.publication = publication;
        this.progressBar = progressBar;
        this.context = context;
    }

    public Publication getPublication()
    {
        return publication;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        progressBar.setIndeterminate(false);
        Log.d(_TAG, "Starting download: " + publication.getFile().getName());
        // An existing file is taken as a partial earlier download, so its length becomes the
        // resume offset.
        if (publication.getFile().exists())
        {
            progress = (int) publication.getFile().length();
            Log.d(_TAG, "The file already exist");
        }
        else
            Log.d(_TAG, "The file not exist");
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        InputStream iStream = null;
        OutputStream stream = null;

        try
        {
            Log.d(_TAG, "Connecting to " + publication.getAttachmentUrl());

            // This sets a process-wide system property, so it applies to every later
            // HttpURLConnection in the app, not only this one.
            System.setProperty("http.keepAlive", "false");
            connection = (HttpURLConnection) new URL(publication.getAttachmentUrl()).openConnection();
            connection.setRequestMethod("GET");
            // Both timeouts are 10 seconds; a timeout throws into the catch below, which turns
            // RUNNING into PAUSED.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("connection", "close");

            if (progress > 0)
                 connection.setRequestProperty("Range", "bytes=" + progress + "-");

            connection.connect();
            // A server that ignores the range sends the whole file, which then replaces the part.
            if (progress > 0 && connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL)
                progress = 0;
            // With a 206 reply the length counts only the remaining bytes: 4000 bytes on disk and
            // 6000 sent give completeSize 10000.
            size = connection.getContentLength();
            completeSize = progress + size;

            iStream = connection.getInputStream();
            new File(publication.getFile().getParent()).mkdirs();

            // Appends when resuming and truncates otherwise, which covers the case where the
            // server ignored the range and progress was reset to zero.
            stream = new FileOutputStream(publication.getFile(), progress > 0);
            byte[] buf = new byte[1024];
            int rLen;
            // The state check lets pause or abort stop the copy between 1024-byte chunks.
            while ((rLen = iStream.read(buf)) != -1 && state == RUNNING)
            {
                stream.write(buf, 0, rLen);
                progress += rLen;
                publishProgress();
            }

            // Unpacks only after an uninterrupted copy, into a folder named after the publication
            // without .fpk; for mag.fpk that is the parent folder plus /mag/.
            if (publication.getName().contains(".fpk") && state == RUNNING)
                Utils.IO.unzipFile(publication.getFile(), publication.getFile().getParent() + "/" + publication.getName().replace(".fpk", "") + "/");
        }
        catch (Exception e)
        {
            e.printStackTrace();

            // A state already set by pause or abort is kept; a plain network error becomes PAUSED,
            // so the partial file stays for a later resume.
            if (state == RUNNING)
                state = PAUSED;
        }
        finally
        {
            try
            {
                if (stream != null)
                {
                    // Flushing before closing keeps every byte already read in the file, which the
                    // next resume counts from.
                    stream.flush();
                    stream.close();
                }

                if (iStream != null)
                    iStream.close();

                connection.disconnect();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Disconnecting makes a read blocked on the network throw, so the loop ends at once instead of
     * after the read timeout.
     */
    public void abort()
    {
        Log.d(_TAG, "Aborting download " + publication.getName());
        state = ABORTED;
        // Before the task has connected there is no connection; the state alone stops it.
        if (connection != null)
            connection.disconnect();
    }

    /**
     * Works like abort, but the partial file is kept and becomes the resume offset for the next
     * task.
     */
    public void pause()
    {
        Log.d(_TAG, "Pausing download " + publication.getName());
        state = PAUSED;
        if (connection != null)
            connection.disconnect();
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        super.onPostExecute(result);
        // An abort discards the download: for an .fpk the extracted folder is removed, otherwise
        // the downloaded file.
        if (state == ABORTED)
        {
            if (publication.getName().contains(".fpk"))
                Utils.IO.deleteDirectory(new File(publication.getFile().getParent() + "/" + publication.getName().replace(".fpk", "")));
            else
                publication.getFile().delete();
        }

        // No toast is shown unless a listener is set.
        if (downloadFinishListener != null)
        {
            if (state == PAUSED)
            {
                Log.e(_TAG, "downloaded: " + publication.getFile().length());
                Toast.makeText(context, context.getString(R.string.downloading_paused, publication.getName()), Toast.LENGTH_LONG).show();
            }

            // A state still RUNNING means the loop ran to the end and is reported as COMPLETED;
            // any other state is passed on, and the error toast appears only for ABORTED.
            if (state == RUNNING)
            {
                downloadFinishListener.onDownloadFinish(publication, COMPLETED);
                Toast.makeText(context, context.getString(R.string.downloading_completed, publication.getName()), Toast.LENGTH_LONG).show();
            }
            else
            {
                downloadFinishListener.onDownloadFinish(publication, state);
                if (state != PAUSED)
                    Toast.makeText(context, context.getString(R.string.error_on_file, publication.getName()), Toast.LENGTH_LONG).show();
            }
        }

        progressBar.setIndeterminate(true);
    }

    @Override
    protected void onProgressUpdate(Integer... values)
    {
        super.onProgressUpdate(values);
        progressBar.setProgress(progress);
        progressBar.setMax(completeSize);
    }

    public void setDownloadFinishListener(OnDownloadFinishListener downloadFinishListener)
    {
        this.downloadFinishListener = downloadFinishListener;
    }

    public interface OnDownloadFinishListener
    {
        void onDownloadFinish(Publication publication, int state);
    }
}
