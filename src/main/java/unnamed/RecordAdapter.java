package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.milelia.voice.nonstop.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Recording rows of one playlist. A row tap plays, the menu icon opens the item options, and while
 * drag is enabled the handle starts a drag whose moves reorder the given list in place.
 */
public class RecordAdapter extends RecyclerView.Adapter<RecordAdapter.ViewHolder> {

    public interface RecordItemListener {
        void onPlay(FileItem item, int position);

        void onOrderChanged();

        void showItemOptions(FileItem item, int position);
    }

    private final Context context;
    private final ArrayList<FileItem> files;
    private final RecordItemListener listener;
    private boolean dragEnabled;
    private ItemTouchHelper itemTouchHelper;

    public RecordAdapter(Context context, ArrayList<FileItem> files, RecordItemListener listener) {
        this.context = context;
        this.files = files;
        this.listener = listener;
    }

    public void setDragEnabled(boolean dragEnabled) {
        this.dragEnabled = dragEnabled;
    }

    public boolean isDragEnabled() {
        return dragEnabled;
    }

    public void setItemTouchHelper(ItemTouchHelper itemTouchHelper) {
        this.itemTouchHelper = itemTouchHelper;
    }

    /**
     * Moves one row during a drag.
     */
    public void moveItem(int from, int to) {
        if (from < to) {
            for (int i = from; i < to; i++) {
                Collections.swap(files, i, i + 1);
            }
        } else {
            for (int i = from; i > to; i--) {
                Collections.swap(files, i, i - 1);
            }
        }
        notifyItemMoved(from, to);
    }

    /**
     * Called once when a drag that moved rows has ended.
     */
    public void onDragFinished() {
        listener.onOrderChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_playlist_record, parent, false));
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final FileItem item = files.get(position);
        File file = item.getFile();
        holder.nameView.setText(file.getName());
        holder.infoView.setText(DateFormat.format("yyyy-MM-dd HH:mm", file.lastModified())
                + "  " + Formatter.formatFileSize(context, file.length()));
        holder.dragView.setVisibility(dragEnabled ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION) {
                listener.onPlay(files.get(pos), pos);
            }
        });
        holder.menuView.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION) {
                listener.showItemOptions(files.get(pos), pos);
            }
        });
        holder.dragView.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN && dragEnabled && itemTouchHelper != null) {
                itemTouchHelper.startDrag(holder);
            }
            return false;
        });
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView nameView;
        final TextView infoView;
        final View dragView;
        final View menuView;

        ViewHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.tv_name);
            infoView = view.findViewById(R.id.tv_info);
            dragView = view.findViewById(R.id.iv_drag);
            menuView = view.findViewById(R.id.iv_menu);
        }
    }
}
