package unnamed;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.milelia.voice.nonstop.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Recording rows with a check box. A row tap adds the item to the caller's selected list or
 * removes it, and tells the listener so it can show the count.
 */
public class SelectFileAdapter extends BaseAdapter {

    public interface OnSelectionChangedListener {
        void updateCount();
    }

    private final Context context;
    private final ArrayList<FileItem> files;
    private final ArrayList<FileItem> selectedFiles;
    private final OnSelectionChangedListener listener;

    public SelectFileAdapter(Context context, ArrayList<FileItem> files, ArrayList<FileItem> selectedFiles,
                             OnSelectionChangedListener listener) {
        this.context = context;
        this.files = files;
        this.selectedFiles = selectedFiles;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public FileItem getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_select_file, parent, false);
        }
        final FileItem item = files.get(position);
        final CheckBox checkBox = view.findViewById(R.id.cb_select);
        File file = item.getFile();
        ((TextView) view.findViewById(R.id.tv_name)).setText(file.getName());
        ((TextView) view.findViewById(R.id.tv_info)).setText(DateFormat.format("yyyy-MM-dd HH:mm", file.lastModified())
                + "  " + Formatter.formatFileSize(context, file.length()));
        checkBox.setChecked(selectedFiles.contains(item));
        view.setOnClickListener(v -> {
            if (!selectedFiles.remove(item)) {
                selectedFiles.add(item);
            }
            checkBox.setChecked(selectedFiles.contains(item));
            listener.updateCount();
        });
        return view;
    }
}
