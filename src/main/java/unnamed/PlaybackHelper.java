package unnamed;

/**
 * Playback state of the editor's preview and seek bar: whether a playback the bar follows is
 * running, whether it is a preview, whether it loops, and the offset of the bar from the player's
 * position.
 */
public class PlaybackHelper {
    private boolean active;
    private boolean previewing;
    private boolean looping;
    private int offset;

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

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public boolean hasOffset() {
        return offset != 0;
    }

    /**
     * Where a seek to {@code progress} lands: 0 in the looped first part, 2 in the part after it,
     * 1 within the playback running now. The helper is given no part bounds, so every seek stays
     * within the running playback.
     */
    public int getSeekZone(int progress) {
        return 1;
    }
}
