package unnamed;

/**
 * Path of the file shown by the player, published by PlayerActivity for its detail page; null
 * when there is none.
 */
public class CurrentFileState {
    public static String path;

    public static void setPath(String p) {
        path = p;
    }
}
