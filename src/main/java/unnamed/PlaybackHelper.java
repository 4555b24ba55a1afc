package unnamed;

/**
 * Playback state of the editor's preview and seek bar: whether a playback the bar follows is
 * running, whether it is a preview, whether it loops (the first part of a duplicate preview, up to
 * the end marker), and where the bar's second part starts and how far it runs ahead of the
 * player's position there.
 */
public class PlaybackHelper {
    private boolean active;
    private boolean previewing;
    private boolean looping;
    private int offset;
    private int border;

    /** True while the seek bar follows a playback: one started as active, or a preview. */
    public boolean isActive() {
        return active || previewing;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setPreviewing(boolean previewing) {
        this.previewing = previewing;
    }

    public boolean isLooping() {
        return looping;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    /** The bar's lead over the player's position: none in the looped first part. */
    public int getOffset() {
        return looping ? 0 : offset;
    }

    /** The bar position where the second part starts. */
    public void setBorder(int border) {
        this.border = border;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public boolean hasOffset() {
        return getOffset() != 0;
    }

    /**
     * Where a seek to {@code progress} lands: 0 in the looped first part, 2 in the part after it,
     * 1 within the playback running now.
     */
    public int getSeekZone(int progress) {
        if (progress < border) {
            return looping ? 1 : 0;
        }
        return looping ? 2 : 1;
    }
}
