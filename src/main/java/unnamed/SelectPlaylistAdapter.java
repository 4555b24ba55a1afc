package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.milelia.voice.nonstop.R;

import java.util.ArrayList;

/**
 * Playlist rows with a check box; a row tap checks or unchecks the playlist.
 */
public class SelectPlaylistAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<Playlist> playlists;
    private final ArrayList<Playlist> selectedPlaylists = new ArrayList<>();

    public SelectPlaylistAdapter(Context context, ArrayList<Playlist> playlists) {
        this.context = context;
        this.playlists = playlists;
    }

    public ArrayList<Playlist> getSelectedPlaylists() {
        return selectedPlaylists;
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
            view = LayoutInflater.from(context).inflate(R.layout.item_select_playlist, parent, false);
        }
        final Playlist playlist = playlists.get(position);
        final CheckBox checkBox = view.findViewById(R.id.cb_select);
        ((TextView) view.findViewById(R.id.tv_name)).setText(playlist.getName());
        checkBox.setChecked(selectedPlaylists.contains(playlist));
        view.setOnClickListener(v -> {
            if (!selectedPlaylists.remove(playlist)) {
                selectedPlaylists.add(playlist);
            }
            checkBox.setChecked(selectedPlaylists.contains(playlist));
        });
        return view;
    }
}
