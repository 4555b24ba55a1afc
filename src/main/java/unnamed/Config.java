package unnamed;

import java.io.File;
import java.util.ArrayList;

/**
 * Share and split settings shared by the screens and the splitter.
 */
public class Config {
    /** Files strictly smaller than this (20 MB) are shared directly; larger ones may be split. */
    public static final long MAX_SHARE_SIZE = 20L * 1024 * 1024;

    /** True while a split is wanted; the split screen clears it to stop. */
    public static volatile boolean splitMode = false;
    /** The pieces of the current split. */
    public static ArrayList<File> splitFiles = null;
    /** True when the splitter produced an intermediate file (outputPath) to load instead. */
    public static volatile boolean splitFilesReady = false;
    /** Intermediate file of a split; deleted when the split ends. Empty when there is none. */
    public static String outputPath = "";
    /** The splitter keeps writing frames while this is true. */
    public static volatile boolean running = true;

    /**
     * The files for the pieces of sourcePath, beside it: "memo.mp3" in 3 pieces gives
     * "memo_1.mp3", "memo_2.mp3" and "memo_3.mp3". A number is skipped when a file of that name
     * already exists, so no recording is overwritten.
     */
    public static ArrayList<File> createSplitFiles(String sourcePath, int count) {
        File source = new File(sourcePath);
        File dir = source.getParentFile();
        String name = source.getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        ArrayList<File> files = new ArrayList<>();
        int n = 1;
        while (files.size() < count) {
            File piece = new File(dir, base + "_" + n + ext);
            if (!piece.exists()) {
                files.add(piece);
            }
            n++;
        }
        return files;
    }
}
