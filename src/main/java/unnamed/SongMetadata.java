package unnamed;

import android.app.Activity;
import android.media.MediaMetadataRetriever;

import java.io.File;

/** The tags of an audio file. The title falls back to the file name without its extension. */
public class SongMetadata {
    public String title;
    public String artist;
    public String album;
    /** In kbps, 0 when unknown. */
    public int bitrate;
    public String genre;

    public SongMetadata(Activity activity, String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            String bps = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            if (bps != null) {
                bitrate = Integer.parseInt(bps) / 1000;
            }
        } catch (RuntimeException e) {
            // unreadable or untagged: the defaults stand
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        if (title == null || title.length() == 0) {
            String name = new File(path).getName();
            title = name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
        }
    }
}
