package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Base of the splitters that cut an audio file into pieces. A splitter is picked by the file's
 * extension among the registered factories, analyses the file and then writes the pieces.
 */
public abstract class AudioSplitter {

    /**
     * Reports progress from 0 to 1: the analysis covers 0 to 0.5 and the writing 0.5 to 1.
     * Returning false asks the splitter to stop.
     */
    public interface SplitProgressListener {
        boolean onProgress(double fraction);
    }

    public interface Factory {
        String[] getExtensions();

        AudioSplitter create();
    }

    public static final ArrayList<Factory> factories = new ArrayList<>();

    static {
        factories.add(Mp3Splitter.createFactory());
    }

    protected File file;
    protected SplitProgressListener listener;

    /**
     * Returns null when no registered splitter handles the file's extension.
     */
    public static AudioSplitter create(String path, SplitProgressListener listener) throws IOException {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return null;
        }
        String extension = name.substring(dot + 1).toLowerCase(Locale.US);
        for (Factory factory : factories) {
            for (String supported : factory.getExtensions()) {
                if (supported.equals(extension)) {
                    AudioSplitter splitter = factory.create();
                    splitter.listener = listener;
                    splitter.analyze(new File(path));
                    return splitter;
                }
            }
        }
        return null;
    }

    public void analyze(File file) throws IOException {
        this.file = file;
    }

    public void splitInto(ArrayList<File> outFiles) throws IOException {
    }

    /**
     * Writes the pieces into the given files.
     */
    public void writePieces(ArrayList<File> outFiles) throws IOException {
        splitInto(outFiles);
    }

    public void reset() {
    }

    public void release() {
        reset();
    }
}
