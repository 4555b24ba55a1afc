package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milelia.voice.nonstop.R;
import com.milelia.voice.nonstop.RecycleBinActivity;

import java.util.ArrayList;

/**
 * Rows of the recycle bin. A tap previews the recording in the screen's player, the more icon and
 * a long tap open its menu.
 */
public class TrashAdapter extends BaseAdapter {
    public RecycleBinActivity activity;
    public ArrayList<FileItem> items;

    public TrashAdapter(RecycleBinActivity activity, ArrayList<FileItem> items) {
        this.activity = activity;
        this.items = items;
    }

    /**
     * Deletes every trashed file and its database row on the calling (worker) thread. The list
     * itself is emptied on the main thread, together with the notification the ListView needs.
     */
    public void clearAll() {
        final ArrayList<FileItem> removed = new ArrayList<>(items);
        for (FileItem item : removed) {
            item.getFile().delete();
            VoiceDatabase.getInstance(activity).deleteMovedVoice(item);
            FileNameUtils.scanMedia(activity, item.getPath());
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                items.removeAll(removed);
                notifyDataSetChanged();
            }
        });
    }

    public void removeItem(FileItem item) {
        items.remove(item);
        notifyDataSetChanged();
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
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.item_trash, parent, false);
        }
        final FileItem item = items.get(position);
        LinearLayout itemLayout = view.findViewById(R.id.ln_item);
        ((TextView) view.findViewById(R.id.tv_name)).setText(item.getFile().getName());
        ((TextView) view.findViewById(R.id.tv_info)).setText(item.getDeleteTime());
        itemLayout.setBackgroundResource(AppUtils.getAttrResId(activity,
                item == activity.selectedFile ? R.attr.BgItemListSelected : R.attr.BgItemList));
        itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.setSelectedFile(item);
                notifyDataSetChanged();
            }
        });
        itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                activity.showFileMenu(item);
                return true;
            }
        });
        view.findViewById(R.id.iv_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showFileMenu(item);
            }
        });
        return view;
    }
}
