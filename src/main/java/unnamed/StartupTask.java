package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

/**
 * Loads the recordings table into VoiceDatabase's lists off the main thread when the main screen
 * opens.
 */
public class StartupTask extends AsyncTask<Void, Void, Void> {
    private final Context context;

    public StartupTask(Activity activity) {
        context = activity.getApplicationContext();
    }

    @Override
    protected Void doInBackground(Void... params) {
        VoiceDatabase.getInstance(context).loadVoices();
        return null;
    }
}
