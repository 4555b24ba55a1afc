package unnamed;

import java.util.ArrayList;

/**
 * Keeps the level-meter values produced while the main screen is not showing, so they can be sent
 * in one batch when it shows again.
 */
public class AmplitudeBuffer {
    private final ArrayList<Float> levels = new ArrayList<>();

    public void add(float level) {
        levels.add(level);
    }

    public void clear() {
        levels.clear();
    }

    /** Returns the kept levels, oldest first, and empties the buffer; null when it is empty. */
    public float[] drain() {
        if (levels.isEmpty()) {
            return null;
        }
        float[] result = new float[levels.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = levels.get(i);
        }
        levels.clear();
        return result;
    }
}
