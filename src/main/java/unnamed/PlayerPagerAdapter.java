package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.io.File;
import java.util.ArrayList;

/**
 * Pages of the player screen: the current file's details, and in mode 2 (playlist) also the
 * queue. Both pages read PlaylistState / CurrentFileState and follow PlayerActivity's broadcasts.
 */
public class PlayerPagerAdapter extends FragmentPagerAdapter {
    public int mode = 2;

    public PlayerPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /** 2 = playlist (details and queue), 1 = preview of one file (details only). */
    public void setMode(int mode) {
        this.mode = mode;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mode == 2 ? 2 : 1;
    }

    @Override
    public Fragment getItem(int position) {
        return position == 0 ? new DetailFragment() : new ListFileFragment();
    }

    static void register(Context context, BroadcastReceiver receiver, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction("com.milelia.voice.nonstop." + action);
        }
        AppUtils.registerAppReceiver(context, receiver, filter);
    }

    /** Name, folder and duration of the current file. */
    public static class DetailFragment extends Fragment {
        public TextView nameText, folderText, durationText;
        public final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                show(intent.getStringExtra("PARAM_PATH"), intent.getIntExtra("PARAM_DURATION", 0));
            }
        };

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            LinearLayout root = new LinearLayout(getContext());
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(32, 32, 32, 32);
            nameText = new TextView(getContext());
            nameText.setTextSize(20);
            folderText = new TextView(getContext());
            durationText = new TextView(getContext());
            root.addView(nameText);
            root.addView(folderText);
            root.addView(durationText);
            show(CurrentFileState.path, PlayerController.getDuration());
            register(getContext(), receiver, "DetailFragment_ACTION_UPDATE_CURRENT");
            return root;
        }

        public void show(String path, int durationMs) {
            CurrentFileState.setPath(path);
            File file = path == null ? null : new File(path);
            nameText.setText(file == null ? "" : file.getName());
            folderText.setText(file == null ? "" : file.getParent());
            durationText.setText(AppUtils.formatDuration(durationMs / 1000));
        }

        @Override
        public void onDestroyView() {
            getContext().unregisterReceiver(receiver);
            super.onDestroyView();
        }
    }

    /** The queue; the playing entry is checked, and a tap plays the tapped entry. */
    public static class ListFileFragment extends Fragment {
        public ListView listView;
        public final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.endsWith("UPDATE_POS")) {
                    check(intent.getIntExtra("PARAM_POS", -1));
                } else {
                    fill();
                    if (action.endsWith("UPDATE_ALL")) {
                        check(PlaylistState.currentIndex);
                    }
                }
            }
        };

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            listView = new ListView(getContext());
            listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    PlayerController.playAt(position);
                }
            });
            fill();
            check(PlaylistState.currentIndex);
            register(getContext(), receiver, "ListFileFragment_ACTION_UPDATE_POS",
                    "ListFileFragment_ACTION_UPDATE_LIST", "ListFileFragment_ACTION_UPDATE_ALL");
            return listView;
        }

        public void fill() {
            ArrayList<String> names = new ArrayList<>();
            if (PlaylistState.files != null) {
                for (FileItem item : PlaylistState.files) {
                    names.add(item.getFile().getName());
                }
            }
            listView.setAdapter(new ArrayAdapter<>(getContext(),
                    android.R.layout.simple_list_item_activated_1, names));
        }

        public void check(int index) {
            PlaylistState.setCurrentIndex(index);
            listView.clearChoices();
            if (index >= 0 && index < listView.getCount()) {
                listView.setItemChecked(index, true);
            }
        }

        @Override
        public void onDestroyView() {
            getContext().unregisterReceiver(receiver);
            super.onDestroyView();
        }
    }
}
