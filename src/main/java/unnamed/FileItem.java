package unnamed;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One recording: its path (with a File view of it), its voice_table row, its bookmarks, its
 * place in a playlist and, while it is in the trash, its original folder and trash time.
 * Two items are equal when they hold the same path, so an item that travelled through an
 * intent still finds its entry in a list.
 */
public class FileItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private String path;
    private int id;
    private String bookmark;
    private String createTime;
    private String originalFolder = "";
    private long trashTime;
    private int detailId;
    private int order;
    private long duration = -1;

    public FileItem() {
    }

    public FileItem(File file) {
        this.path = file.getPath();
    }

    public File getFile() {
        return path == null ? null : new File(path);
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
        this.duration = -1;
    }

    /** The file name with its extension, e.g. "memo.mp3". */
    public String getName() {
        return path == null ? "" : new File(path).getName();
    }

    /** The file size in bytes, 0 when the file is missing. */
    public long getSize() {
        return path == null ? 0 : new File(path).length();
    }

    /** Last-modified time of the file in ms, 0 when the file is missing. */
    public long getDate() {
        return path == null ? 0 : new File(path).lastModified();
    }

    /** The duration in ms, read once from the file and kept until the path changes. */
    public long getDuration() {
        if (duration < 0) {
            duration = FileNameUtils.getDuration(path);
        }
        return duration;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /** Bookmark positions in seconds, comma separated, e.g. "5,75,". */
    public String getBookmark() {
        return bookmark;
    }

    public void setBookmark(String bookmark) {
        this.bookmark = bookmark;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getOriginalFolder() {
        return originalFolder;
    }

    public void setOriginalFolder(String originalFolder) {
        this.originalFolder = originalFolder == null ? "" : originalFolder;
    }

    public long getTrashTime() {
        return trashTime;
    }

    public void setTrashTime(long trashTime) {
        this.trashTime = trashTime;
    }

    /** The trash time for display, e.g. "2024-05-01  14:03". */
    public String getDeleteTime() {
        return new SimpleDateFormat("yyyy-MM-dd  HH:mm", Locale.getDefault()).format(new Date(trashTime));
    }

    public int getDetailId() {
        return detailId;
    }

    public void setDetailId(int detailId) {
        this.detailId = detailId;
    }

    /** Place in a playlist (playlist_detail.voice_order). */
    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FileItem)) {
            return false;
        }
        String other = ((FileItem) o).path;
        return path == null ? other == null : path.equals(other);
    }

    @Override
    public int hashCode() {
        return path == null ? 0 : path.hashCode();
    }
}
