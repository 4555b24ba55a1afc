package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milelia.voice.nonstop.ListFileActivity;
import com.milelia.voice.nonstop.MainActivity;
import com.milelia.voice.nonstop.R;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Rows of the recordings list. A tap plays the recording (or, while selecting, ticks it), the more
 * icon and a long tap open the item dialog.
 */
public class FileListAdapter extends BaseAdapter {
    // The highlighted row, shared by every list; -1 is none.
    public static int selectedPosition = -1;

    public ListFileActivity activity;
    public ArrayList<FileItem> items;
    public ArrayList<FileItem> selectedItems = new ArrayList<>();
    public boolean selecting;
    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm", Locale.getDefault());

    public FileListAdapter(ListFileActivity activity, ArrayList<FileItem> items) {
        this.activity = activity;
        this.items = items;
    }

    public static void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    /**
     * Shows this list object. A selection is kept only for the paths the list still holds, so the
     * selection never reaches recordings the list does not show.
     */
    public void setItems(ArrayList<FileItem> items) {
        this.items = items;
        HashSet<String> paths = new HashSet<>();
        for (FileItem item : items) {
            paths.add(item.getPath());
        }
        ArrayList<FileItem> kept = new ArrayList<>();
        for (FileItem item : selectedItems) {
            if (paths.contains(item.getPath())) {
                kept.add(item);
            }
        }
        selectedItems = kept;
        notifyDataSetChanged();
    }

    public List<FileItem> getItems() {
        return items;
    }

    public ArrayList<FileItem> getSelectedItems() {
        return selectedItems;
    }

    public boolean isSelecting() {
        return selecting;
    }

    // Leaving selection mode clears the selection.
    public void setSelecting(boolean selecting) {
        this.selecting = selecting;
        if (!selecting) {
            selectedItems.clear();
        }
        notifyDataSetChanged();
    }

    public int indexOfPath(String path) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getPath().equals(path)) {
                return i;
            }
        }
        return -1;
    }

    public final boolean isSelected(FileItem item) {
        for (FileItem selected : selectedItems) {
            if (selected.getPath().equals(item.getPath())) {
                return true;
            }
        }
        return false;
    }

    public final void toggleSelected(FileItem item) {
        for (FileItem selected : selectedItems) {
            if (selected.getPath().equals(item.getPath())) {
                selectedItems.remove(selected);
                return;
            }
        }
        selectedItems.add(item);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.item_list_file, parent, false);
        }
        final FileItem item = items.get(position);
        LinearLayout itemLayout = view.findViewById(R.id.ln_item);
        ImageView checkIcon = view.findViewById(R.id.iv_check);
        TextView nameView = view.findViewById(R.id.tv_name);
        TextView infoView = view.findViewById(R.id.tv_info);
        ImageView moreIcon = view.findViewById(R.id.iv_more);

        nameView.setText(item.getFile().getName());
        infoView.setText(dateFormat.format(new Date(item.getFile().lastModified())) + " | "
                + MainActivity.formatFileSize(item.getFile().length()));
        if (selecting) {
            checkIcon.setVisibility(View.VISIBLE);
            checkIcon.setImageResource(AppUtils.getAttrResId(activity, isSelected(item) ? R.attr.IconCheck : R.attr.IconUnCheck));
            moreIcon.setVisibility(View.GONE);
        } else {
            checkIcon.setVisibility(View.GONE);
            moreIcon.setVisibility(View.VISIBLE);
        }
        itemLayout.setBackgroundResource(AppUtils.getAttrResId(activity,
                !selecting && position == selectedPosition ? R.attr.BgItemListSelected : R.attr.BgItemList));

        itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.hideSortOptions();
                if (selecting) {
                    toggleSelected(item);
                    notifyDataSetChanged();
                    return;
                }
                setSelectedPosition(position);
                notifyDataSetChanged();
                activity.playAt(position);
            }
        });
        itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (selecting) {
                    return false;
                }
                activity.hideSortOptions();
                activity.showItemDialog(item, position);
                return true;
            }
        });
        moreIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.hideSortOptions();
                activity.showItemDialog(item, position);
            }
        });
        return view;
    }
}
