package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.milelia.voice.nonstop.mp3.RecorderPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {
    private Context context;
    private File dir;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        dir = new File(Environment.getExternalStorageDirectory(), "rec");
        dir.mkdirs();
        RecorderPreference.setRecordLocation(context, dir.getPath());
        dir = new File(RecorderPreference.getRecordLocation(context));
        dir.mkdirs();
        VoiceDatabase.instance = null;
    }

    private File newFile(String name) throws Exception {
        File f = new File(dir, name);
        f.createNewFile();
        return f;
    }

    @Test
    public void everyScreenKeepsTheAppLocaleThroughTheOneHelper() {
        RuntimeEnvironment.setQualifiers("de-rDE");
        android.app.Activity screen = org.robolectric.Robolectric.buildActivity(
                com.milelia.voice.nonstop.InfoActivity.class).setup().get();
        assertEquals("en", screen.getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void fileNamesAreCleanedAndChecked() {
        assertEquals("memo 1.mp3", FileNameUtils.sanitize("  me/mo: 1*.mp3\n"));
        assertTrue(FileNameUtils.isInvalidName("   "));
        assertTrue(FileNameUtils.isInvalidName(".."));
        assertTrue(FileNameUtils.isInvalidName("a|b"));
        assertFalse(FileNameUtils.isInvalidName("Rec 2024-05-01"));
        assertTrue(FileNameUtils.isBlank(" \t"));
    }

    @Test
    public void renameAnswersWithItsResultCodes() throws Exception {
        newFile("a.mp3");
        newFile("b.mp3");
        String d = dir.getPath();
        assertEquals(1, FileNameUtils.renameFile(context, d, "a.mp3", "x/y", ".mp3"));
        assertEquals(2, FileNameUtils.renameFile(context, d, "a.mp3", "a", ".mp3"));
        assertEquals(4, FileNameUtils.renameFile(context, d, "a.mp3", "b", ".mp3"));
        assertEquals(3, FileNameUtils.renameFile(context, d, "gone.mp3", "c", ".mp3"));
        assertEquals(0, FileNameUtils.renameFile(context, d, "a.mp3", "c", ".mp3"));
        assertTrue(new File(dir, "c.mp3").exists());
        assertTrue(AppUtils.renameFile(d, "c.mp3", "/e.mp3"));
        assertTrue(new File(dir, "e.mp3").exists());
    }

    @Test
    public void durationsAreReadAndFormatted() throws Exception {
        File f = newFile("long.mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(75_400, 0));
        assertEquals(75_400, FileNameUtils.getDuration(f.getPath()));
        assertEquals(75, FileNameUtils.getDurationSeconds(f.getPath()));
        assertEquals("01:15", FileNameUtils.getDurationString(f.getPath()));
        assertEquals(0, FileNameUtils.getDuration(new File(dir, "none.mp3").getPath()));
        assertEquals("00:00", AppUtils.formatDuration(0));
        assertEquals("01:02:05", AppUtils.formatDuration(3725));
    }

    @Test
    public void gainScalesAndClips() {
        assertEquals(1.0, AppUtils.dbToGain(0), 1e-9);
        short[] data = {1000, -20000, 30000, 7};
        AppUtils.applyGain(data, 3, AppUtils.dbToGain(6));
        assertEquals(1995, data[0]);
        assertEquals(Short.MIN_VALUE, data[1]);
        assertEquals(Short.MAX_VALUE, data[2]);
        assertEquals(7, data[3]);
        AppUtils.applyGain(data, -1, 2.0);
        assertEquals(1995, data[0]);
    }

    @Test
    public void trashMoveKeepsTheOriginalFolderAndCanBeForgotten() throws Exception {
        File f = newFile("t.mp3");
        VoiceDatabase db = VoiceDatabase.getInstance(context);
        FileItem item = new FileItem(f);
        db.addVoice(item);
        assertTrue(AppUtils.moveToTrash(context, null, item));
        assertFalse(f.exists());
        assertTrue(item.getFile().exists());
        assertEquals(dir.getPath(), item.getOriginalFolder());
        assertTrue(item.getTrashTime() > 0);
        db.loadVoices();
        assertEquals(1, db.getMovedVoices().size());
        assertTrue(db.getVoices().isEmpty());
        assertTrue(FileNameUtils.getRecordedFiles(context).isEmpty());
        AppUtils.removeFromTrash(context, db.getMovedVoices().get(0));
        db.loadVoices();
        assertTrue(db.getMovedVoices().isEmpty());
        db.openDatabase().execSQL("DROP TABLE voice_table");
        db.closeDatabase();
        assertFalse(db.updateTrashedVoice(item));
    }

    @Test
    public void recordedFilesComeFromTheFolderAndTheDatabase() throws Exception {
        newFile("one.mp3");
        newFile("two.wav");
        newFile("note.txt");
        ArrayList<FileItem> files = FileNameUtils.getRecordedFiles(context);
        assertEquals(2, files.size());
        VoiceDatabase.instance = null;
        assertEquals(2, FileNameUtils.getRecordedFiles(context).size());
        assertTrue(files.get(0).getId() > 0);
    }

    @Test
    public void updateSavesPathAndBookmarks() throws Exception {
        File f = newFile("u.mp3");
        VoiceDatabase db = VoiceDatabase.getInstance(context);
        FileItem item = new FileItem(f);
        db.update(item);
        assertTrue(item.getId() > 0);
        File renamed = new File(dir, "v.mp3");
        f.renameTo(renamed);
        item.setPath(renamed.getPath());
        item.setBookmark("5,12,");
        db.update(item);
        FileItem stored = db.findVoiceByPath(renamed.getPath());
        assertEquals(item.getId(), stored.getId());
        assertEquals("5,12,", stored.getBookmark());
        assertNull(db.findVoiceByPath(f.getPath()));
    }

    @Test
    public void anItemThatTravelledStillFindsItsListEntry() throws Exception {
        FileItem item = new FileItem(new File(dir, "s.mp3"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(item);
        FileItem copy = (FileItem) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        ArrayList<FileItem> list = new ArrayList<>(Arrays.asList(new FileItem(new File(dir, "r.mp3")), item));
        assertTrue(list.remove(copy));
        assertEquals(1, list.size());
    }

    @Test
    public void sortsFollowTheirKeyAndDirection() {
        ArrayList<FileItem> list = new ArrayList<>();
        for (String n : new String[]{"b.mp3", "C.mp3", "a.mp3"}) {
            FileItem i = new FileItem(new File(dir, n));
            i.setOrder(n.charAt(0) == 'C' ? 0 : n.charAt(0));
            list.add(i);
        }
        AppUtils.sortByName(list, true);
        assertEquals("a.mp3", list.get(0).getName());
        assertEquals("C.mp3", list.get(2).getName());
        AppUtils.sortByOrder(list, false);
        assertEquals("C.mp3", list.get(2).getName());
        assertEquals("b.mp3", list.get(0).getName());
    }

    @Test
    public void splitPiecesLieBesideTheSourceWithoutOverwriting() throws Exception {
        File src = newFile("talk.mp3");
        newFile("talk_2.mp3");
        ArrayList<File> pieces = Config.createSplitFiles(src.getPath(), 3);
        assertEquals(Arrays.asList(new File(dir, "talk_1.mp3"), new File(dir, "talk_3.mp3"), new File(dir, "talk_4.mp3")), pieces);
        assertTrue(Config.running);
        assertEquals("", Config.outputPath);
    }

    @Test
    public void recordingsAreSharedThroughTheFileProvider() throws Exception {
        Uri uri = AppUtils.getFileUri(context, newFile("share.mp3"));
        assertEquals("content", uri.getScheme());
        assertEquals("com.milelia.voice.nonstop.fileprovider", uri.getAuthority());
    }

    @Test
    public void ringtoneNeedsAReachableFile() throws Exception {
        assertFalse(AppUtils.isRingtoneUnavailable(context, newFile("ok.mp3").getPath()));
        assertTrue(AppUtils.isRingtoneUnavailable(context, new File(dir, "none.mp3").getPath()));
        File priv = new File(context.getFilesDir(), "p.mp3");
        priv.createNewFile();
        assertTrue(AppUtils.isRingtoneUnavailable(context, priv.getPath()));
    }
}
