package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.milelia.voice.nonstop.R;

import java.util.ArrayList;

/**
 * Rows of the playlists screen: the name and file count of each playlist. A row tap opens the
 * playlist and the menu icon opens its menu, both through the listener.
 */
public class PlaylistAdapter extends BaseAdapter {

    public interface OnPlaylistListener {
        void onPlaylistClick(Playlist playlist);

        void onPlaylistMenuClick(Playlist playlist);
    }

    private final Context context;
    private final ArrayList<Playlist> playlists;
    private final OnPlaylistListener listener;

    public PlaylistAdapter(Context context, ArrayList<Playlist> playlists, OnPlaylistListener listener) {
        this.context = context;
        this.playlists = playlists;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return playlists.size();
    }

    @Override
    public Playlist getItem(int position) {
        return playlists.get(position);
    }

    @Override
    public long getItemId(int position) {
        return playlists.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_playlist, parent, false);
        }
        final Playlist playlist = playlists.get(position);
        ((TextView) view.findViewById(R.id.tv_name)).setText(playlist.getName());
        ((TextView) view.findViewById(R.id.tv_count)).setText(context.getString(R.string.pl_file_count, playlist.getFileCount()));
        view.setOnClickListener(v -> listener.onPlaylistClick(playlist));
        view.findViewById(R.id.iv_menu).setOnClickListener(v -> listener.onPlaylistMenuClick(playlist));
        return view;
    }
}
