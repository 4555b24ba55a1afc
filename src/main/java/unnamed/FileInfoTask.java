package unnamed;

import android.os.AsyncTask;
import android.widget.TextView;

import java.io.File;

/**
 * Reads a file's duration off the main thread and writes it into a TextView.
 */
public class FileInfoTask extends AsyncTask<File, Void, String> {
    public final TextView textView;

    public FileInfoTask(TextView textView) {
        this.textView = textView;
    }

    @Override
    public String doInBackground(File... files) {
        try {
            return FileNameUtils.getDurationString(files[0].getPath());
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void onPostExecute(String duration) {
        if (duration != null) {
            textView.setText(duration);
        }
    }
}
