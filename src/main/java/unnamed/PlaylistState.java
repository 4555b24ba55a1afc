package unnamed;

import java.util.ArrayList;

/**
 * The player's queue and playing index, published by PlayerActivity for its pager pages.
 */
public class PlaylistState {
    public static ArrayList<FileItem> files;
    // -1 while nothing is current, e.g. after the current file was deleted
    public static int currentIndex = -1;

    public static void setFiles(ArrayList<FileItem> list) {
        files = list;
    }

    public static void setCurrentIndex(int index) {
        currentIndex = index;
    }
}
