/*
 * Lets the user pick a folder for recordings from a tree of device storage and hands the choice
 * back to the calling activity. onCreate first fills pathHeader and listDataHeader with the
 * top-level folders of the directory from Environment.getExternalStorageDirectory (getDir).
 * getFolderInter then turns those lists into a tree two levels deeper under an internal storage
 * node, which sits beside an SD card node when StorageUtil reports one. Clicking a node puts its
 * path in the status bar, which the OK button later reads. That button appends the record folder
 * name, creates the folder if needed, and finishes with RESULT_OK and a "location path" extra once
 * the user closes a notice dialog; the default button returns the default location instead.
 */
package com.milelia.voice.nonstop.treeview;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.milelia.voice.nonstop.AdsActivity;
import com.milelia.voice.nonstop.R;
import com.milelia.voice.nonstop.RecorderApp;
import com.milelia.voice.nonstop.mp3.RecorderPreference;
import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import unnamed.AppUtils;
import unnamed.StorageUtil;

public class TreeViewActivity extends AdsActivity {

    /**
     * Starts faded and disabled in loadGui; only a node click on a path other than textPath
     * enables it.
     */
    TextView btn_ok_folder;
    TreeViewActivity context;
    /**
     * Filled by getDir in step with listDataHeader: index i here holds the full path and index i
     * there the folder name of the same directory.
     */
    List<String> pathHeader = new ArrayList<>();
    List<String> listDataHeader = new ArrayList<>();
    List<String> pathHeaderExtSDCard = new ArrayList<>();
    List<String> listDataHeaderExtSDCard = new ArrayList<>();
    ViewGroup containerView;
    private int loadBannerAdsFailCount = 0;
    Comparator<? super File> comparator;
    private int counter = 0;
    private AndroidTreeView tView;
    private TextView statusBar;
    Object valueSave;
    /**
     * folderExtSDCard stays null when StorageUtil has no SD card path, which decides whether one
     * or two top nodes are added.
     */
    TreeNode storage, folderExtSDCard;
    TextView note_location;
    String textPath; // vi tri lay ra tu RecorderPreference
    String pathInter;  // noi luu tru trong may
    String folder; //ten folder record
    private AdView adView;

    private TreeNode.TreeNodeClickListener nodeClickListener = new TreeNode.TreeNodeClickListener() {
        @Override
        public void onClick(TreeNode node, Object value) {
            IconTreeItemHolder.IconTreeItem item = (IconTreeItemHolder.IconTreeItem) value;
            // A "New Folder" node has no path (no folder on disk), so it cannot be picked.
            if (item.path == null) return;
            // The status bar text doubles as the selection: the OK button reads it back as the
            // path to save.
            statusBar.setText(item.path);
            valueSave = value;
            // Picking the location that is already saved leaves nothing to change, so the OK
            // button is faded and disabled; any other path makes it active.
            if (!textPath.equals(item.path)) {
                //khac
                btn_ok_folder.setAlpha(1.0f);
                btn_ok_folder.setEnabled(true);
            } else {
                btn_ok_folder.setAlpha(0.5f);
                btn_ok_folder.setEnabled(false);

            }
            // A path counts as internal when it contains pathInter anywhere; with pathInter "/x",
            // "/x/Music" shows the internal note and "/y/Music" the SD card note.
            if (item.path.contains(pathInter)) {
                note_location.setText(StorageUtil.getNoteLocation(context, false));
            } else {
                note_location.setText(StorageUtil.getNoteLocation(context, true));
            }
        }
    };

    private TreeNode.TreeNodeLongClickListener nodeLongClickListener = new TreeNode.TreeNodeLongClickListener() {
        @Override
        public boolean onLongClick(TreeNode node, Object value) {
            valueSave = value;
            return true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTheme(R.style.AppTheme_My_Theme_Blue);
        setContentView(R.layout.activity_folder);
        context = TreeViewActivity.this;
        folder = getResources().getString(R.string.file_path);
        pathInter = Environment.getExternalStorageDirectory().toString();
        // Runs before every other StorageUtil call here, since those read the SD card path and the
        // space figures.
        StorageUtil.init(context, pathInter);

        // loadGui looks up note_location and the status bar, which the lines below and the click
        // listener use.
        loadGui();

        // Fills the two header lists that getFolderInter reads later, so it must run before that
        // call.
        getDir(pathInter);
        textPath = RecorderPreference.getRecordLocation(TreeViewActivity.this);
        // When no SD card path is known, or the saved location is not exactly that path, the
        // internal note is shown.
        if (StorageUtil.getExtSDCardPath() != null && textPath.equals(StorageUtil.getExtSDCardPath())) {
            note_location.setText(StorageUtil.getNoteLocation(context, true));
        } else {
            note_location.setText(StorageUtil.getNoteLocation(context, false));
        }

        final TreeNode root = TreeNode.root();

        if (StorageUtil.getExtSDCardPath() != null) {
            String spaceExtSDCard = "";
            // The suffix is built from the free space, the available-label string and the
            // total-space text with its first two characters dropped (substring(2) needs at least
            // two characters); it stays empty while isRemainHidden is true.
            if (!StorageUtil.isRemainHidden()) {
                spaceExtSDCard = " (" + StorageUtil.getExtSDCardFreeSpace() + " " + getResources().getString(R.string.avaliable_infomation) + " " + StorageUtil.getExtSDCardSpace().substring(2);
            }

            // bg 2 gives the SD card node the external icon background.
            folderExtSDCard = new TreeNode(new IconTreeItemHolder.IconTreeItem(R.string.ic_sd_card, getResources().getString(R.string.sd_card) + spaceExtSDCard, StorageUtil.getExtSDCardPath(), 2));
        }

        String internalSpace = "";
        if (!StorageUtil.isRemainHidden()) {
            internalSpace = " (" + StorageUtil.getInternalFreeSpace() + " " + getResources().getString(R.string.avaliable_infomation) + " " + StorageUtil.getInternalSpace().substring(2);
        }

        // bg 1 gives this node the internal background; its path is pathInter, the same root
        // getDir scanned.
        storage = new TreeNode(new IconTreeItemHolder.IconTreeItem(R.string.ic_phone2, getResources().getString(R.string.internal_storage) + internalSpace, pathInter, 1));

        // Only the internal node gets folder children; the SD card node is added with none.
        getFolderInter(storage);

        if (folderExtSDCard != null) {
            // Internal storage comes first and the SD card second; both sit at level 1, so
            // IconTreeItemHolder hides their delete buttons.
            root.addChildren(storage, folderExtSDCard);
        } else {
            root.addChildren(storage);
        }

        tView = new AndroidTreeView(this, root);
        tView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom);
        // With this default holder, each node is drawn by IconTreeItemHolder unless it sets its
        // own.
        tView.setDefaultViewHolder(IconTreeItemHolder.class);
        tView.setDefaultNodeClickListener(nodeClickListener);


        containerView.addView(tView.getView());
        // Restoring comes after the tree is fully rebuilt from the current disk listing, so the
        // saved expand state applies to those nodes; a missing or empty "tState" leaves the
        // default layout.
        if (savedInstanceState != null) {
            String state = savedInstanceState.getString("tState");
            if (!TextUtils.isEmpty(state)) {
                tView.restoreState(state);
            }
        }
    }

    private void callAds(String id_ads) {
        LinearLayout ll_ads = findViewById(R.id.ll_ads);
        adView = new AdView(context);
        adView.setVisibility(View.GONE);

        boolean flag = AppUtils.loadBannerAds(TreeViewActivity.this, adView, id_ads);
        if (!flag) {
            return;
        }
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });
        ll_ads.addView(adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);
    }

    //tao node cho thu muc 2 nguon file
    private void getFolderInter(TreeNode node) {

        // Adds three folder levels under node: each top-level directory from getDir, its
        // subfolders, and their subfolders, keeping only directories that are visible, readable
        // and writable. An entry is attached only when its own listFiles call returns non-null,
        // even if it then has no qualifying children.
        for (int i = 0; i < listDataHeader.size(); i++) {
            TreeNode pathFolder = new TreeNode(new IconTreeItemHolder.IconTreeItem(R.string.ic_folder, listDataHeader.get(i), pathHeader.get(i)));
            List<String> listDataHeader2 = new ArrayList<>();
            List<String> pathHeader2 = new ArrayList<>();
            File[] listFile = new File(pathHeader.get(i)).listFiles();
            if (listFile != null) {
                // When comparator is null, Arrays.sort falls back to File's natural order by path
                // name.
                Arrays.sort(listFile, comparator);
                for (int n = 0; n < listFile.length; n++) {
                    File myFile = listFile[n];
                    if (myFile.isDirectory() && !myFile.isHidden() && myFile.canRead() && myFile.canWrite()) {
                        listDataHeader2.add(myFile.getName());
                        pathHeader2.add(myFile.getPath());
                        TreeNode nodeFolder = new TreeNode(new IconTreeItemHolder.IconTreeItem(R.string.ic_folder, myFile.getName(), myFile.getPath()));
                        File directory = new File(myFile.toString());
                        File[] files = directory.listFiles();
                        if (files != null) {
                            Arrays.sort(files, comparator);
                            for (int j = 0; j < files.length; j++) {
                                File file = files[j];
                                if (file.isDirectory() && !file.isHidden() && file.canRead() && file.canWrite()) {
                                    TreeNode fileNode = new TreeNode(new IconTreeItemHolder.IconTreeItem(R.string.ic_folder, file.getName(), file.getPath()));
                                    nodeFolder.addChild(fileNode);
                                }
                            }
                            // A subfolder whose listing failed is left out entirely rather than
                            // shown without children.
                            pathFolder.addChild(nodeFolder);
                        }
                    }
                }
                node.addChildren(pathFolder);
            }

        }
    }

    private void getFolderExtSDCard(TreeNode node) {
        for (int i = 0; i < listDataHeaderExtSDCard.size(); i++) {
            TreeNode pathFolder = new TreeNode(new IconTreeItemHolder.IconTreeItem(R.string.ic_folder, listDataHeaderExtSDCard.get(i), pathHeaderExtSDCard.get(i)));
            List<String> listDataHeader2 = new ArrayList<>();
            List<String> pathHeader2 = new ArrayList<>();
            File[] listFile = new File(pathHeaderExtSDCard.get(i)).listFiles();
            if (listFile != null) {
                Arrays.sort(listFile, comparator);
                for (int n = 0; n < listFile.length; n++) {
                    File myFile = listFile[n];
                    if (myFile.isDirectory() && !myFile.isHidden() && myFile.canRead() && myFile.canWrite()) {
                        listDataHeader2.add(myFile.getName());
                        pathHeader2.add(myFile.getPath());
                        TreeNode nodeFolder = new TreeNode(new IconTreeItemHolder.IconTreeItem(R.string.ic_folder, myFile.getName(), myFile.getPath()));
                        File directory = new File(myFile.toString());
                        File[] files = directory.listFiles();
                        if (files != null) {
                            Arrays.sort(files, comparator);
                            for (int j = 0; j < files.length; j++) {
                                File file = files[j];
                                if (file.isDirectory() && !file.isHidden() && file.canRead() && file.canWrite()) {
                                    TreeNode fileNode = new TreeNode(new IconTreeItemHolder.IconTreeItem(R.string.ic_folder, file.getName(), file.getPath()));
                                    nodeFolder.addChild(fileNode);
                                }
                            }
                            pathFolder.addChild(nodeFolder);
                        }
                    }
                }
                node.addChildren(pathFolder);
            }

        }
    }


    /**
     * Appends each visible, readable and writable direct subdirectory of path to pathHeader (full
     * path) and listDataHeader (name) at matching indexes; a path that cannot be listed adds
     * nothing, and repeated calls keep appending.
     */
    private void getDir(String path) {

        File[] listFile = new File(path).listFiles();
        if (listFile != null) {
            Arrays.sort(listFile, comparator);
            for (int i = 0; i < listFile.length; i++) {
                File myFile = listFile[i];
                if (myFile.isDirectory() && !myFile.isHidden() && myFile.canRead() && myFile.canWrite()) {
                    pathHeader.add(myFile.getPath());
                    listDataHeader.add(myFile.getName());
                }
            }
        }
    }

    private void fillDownloadsFolder(TreeNode node) {
        TreeNode downloads = new TreeNode(new IconTreeItemHolder.IconTreeItem(R.string.ic_folder, "Downloads" + counter++, null));
        node.addChild(downloads);

        if (counter < 5) {
            fillDownloadsFolder(downloads);
        }
    }

    private void getDirExtSDCard(String path) {
        String folderPath = path.substring(path.lastIndexOf("/") + 1);
        if (folderPath.equals(folder)) {
            path = path.substring(0, path.lastIndexOf("/"));
        }
        File[] listFile = new File(path).listFiles();
        if (listFile != null) {
            Arrays.sort(listFile, comparator);
            for (int i = 0; i < listFile.length; i++) {
                File myFile = listFile[i];
                if (myFile.isDirectory() && !myFile.isHidden() && myFile.canRead() && myFile.canWrite()) {
                    pathHeaderExtSDCard.add(myFile.getPath());
                    listDataHeaderExtSDCard.add(myFile.getName());
                }
            }
        }
    }

    private void loadGui() {
        containerView = findViewById(R.id.container);
        statusBar = findViewById(R.id.status_bar);
        // The saved location is shown first, but the OK button stays disabled until a node click,
        // so this text alone is never saved through it.
        statusBar.setText(RecorderPreference.getRecordLocation(TreeViewActivity.this));
        note_location = findViewById(R.id.note_location);

        ImageView ivBack = findViewById(R.id.image_back_folder);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        TextView btn_defaul_folder = findViewById(R.id.btn_defaul_folder);

        btn_defaul_folder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns the default location from RecorderPreference without checking or
                // creating any folder.
                Intent i = new Intent();
                i.putExtra("location path", RecorderPreference.getDefaultRecordLocation(context));
                setResult(RESULT_OK, i);
                finish();
            }
        });

        btn_ok_folder = findViewById(R.id.btn_ok_folder);
        btn_ok_folder.setAlpha(0.5f);
        btn_ok_folder.setEnabled(false);
        btn_ok_folder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the selection from the status bar, which the node click listener last set.
                String path = statusBar.getText().toString();
                boolean success = false;
                boolean writable = true;
                // From VERSION_CODES.R on, AppUtils.isWritablePath decides; on older versions the
                // path is taken as writable and only mkdir below can fail.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    writable = AppUtils.isWritablePath(path);
                }
                if (writable) {
                    // Makes the path end in the record folder: with folder "Rec", "/x/Music"
                    // becomes "/x/Music/Rec", while "/x/Music/Rec" stays as it is.
                    if (!path.substring(path.lastIndexOf("/") + 1).equals(folder)) {
                        path = path + "/" + folder;
                    }
                    File filePath = new File(path);
                    // mkdir creates only the last segment, so the parent must already exist; an
                    // existing entry counts as success.
                    if (!filePath.exists()) {
                        success = filePath.mkdir();
                    } else {
                        success = true;
                    }
                }
                if (writable && success) {
                    // The two success branches differ only in the dialog layout: the SD card
                    // layout when the final path equals the SD card path, the change-location
                    // layout otherwise.
                    if (path.equals(StorageUtil.getExtSDCardPath())) {
                        final Dialog dialogExit = new Dialog(context, R.style.Theme_Dialog);
                        dialogExit.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialogExit.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        dialogExit.setContentView(R.layout.dialog_notification_change_sdcard);
                        // Touches outside do not close the dialog, so the result is delivered from
                        // the close button.
                        dialogExit.setCanceledOnTouchOutside(false);
                        // Copies path into a local that is never reassigned, so the click listener
                        // can capture it.
                        String finalPath = path;
                        TextView tv_path_folder = dialogExit.findViewById(R.id.tv_path_folder);
                        tv_path_folder.setText(finalPath);

                        TextView btn_close = dialogExit.findViewById(R.id.btn_close);
                        btn_close.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The returned path is the record folder shown in the dialog.
                                Intent i = new Intent();
                                // The extra key "location path" matches the one used by the
                                // default button, so the caller reads both the same way.
                                i.putExtra("location path", finalPath);
                                setResult(RESULT_OK, i);
                                finish();
                                dialogExit.dismiss();
                            }
                        });
                        dialogExit.show();
                    } else {
                        final Dialog dialogExit = new Dialog(context, R.style.Theme_Dialog);
                        dialogExit.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialogExit.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        dialogExit.setContentView(R.layout.dialog_notification_change_location);
                        dialogExit.setCanceledOnTouchOutside(false);
                        String finalPath = path;
                        TextView tv_path_folder = dialogExit.findViewById(R.id.tv_path_folder);
                        tv_path_folder.setText(finalPath);

                        TextView btn_close = dialogExit.findViewById(R.id.btn_close);
                        btn_close.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent i = new Intent();
                                i.putExtra("location path", finalPath);
                                setResult(RESULT_OK, i);
                                finish();
                                dialogExit.dismiss();
                            }
                        });
                        dialogExit.show();
                    }
                } else {
                    // Failure dialog. It reuses the SD card layout with heading and note hidden, and
                    // closing it only dismisses the dialog, so the activity stays open.
                    final Dialog dialogExit = new Dialog(context, R.style.Theme_Dialog);
                    dialogExit.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialogExit.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialogExit.setContentView(R.layout.dialog_notification_change_sdcard);
                    dialogExit.setCanceledOnTouchOutside(false);
                    TextView tv_path_folder = dialogExit.findViewById(R.id.tv_path_folder);
                    TextView tv_gone = dialogExit.findViewById(R.id.tv_gone);
                    tv_gone.setVisibility(View.GONE);
                    dialogExit.findViewById(R.id.tv_gone_note).setVisibility(View.GONE);
                    // The path text view carries the cannot-create message instead of a path.
                    tv_path_folder.setText(getResources().getString(R.string.can_not_creat_folder));

                    TextView btn_close = dialogExit.findViewById(R.id.btn_close);
                    btn_close.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialogExit.dismiss();
                        }
                    });
                    dialogExit.show();
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the expand state under "tState", the key onCreate reads back; tView is set in
        // onCreate, before this can run.
        outState.putString("tState", tView.getSaveState());
    }


    @Override
    public void attachBaseContext(Context newBase) {
        // The base context is passed through RecorderApp.helper.applyLocale before the activity
        // uses it, so resource lookups here go through the returned context.
        super.attachBaseContext(RecorderApp.helper.applyLocale(newBase));
    }
}
