package unnamed;

import java.io.Serializable;

/**
 * A playlist row. The sort code's absolute value picks the key (1 name, 2 size, 3 date,
 * 4 duration, 5 manual order) and its sign the direction (> 0 ascending). A new playlist keeps
 * the order its files were added in (5). The file count is filled by the list screen only.
 */
public class Playlist implements Serializable {
    private static final long serialVersionUID = 1L;

    private int id;
    private String name;
    private int sortOrder = 5;
    private long createTime;
    private transient int fileCount;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public boolean isAscending() {
        return sortOrder > 0;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public int getFileCount() {
        return fileCount;
    }

    public void setFileCount(int fileCount) {
        this.fileCount = fileCount;
    }
}
