/*
 * Builds an AlertDialog around a ListView of entry maps, which a SimpleAdapter shows by icon and
 * name. Clicking a folder entry reloads the list for that folder; clicking a file only remembers
 * its name and shows it as the title. The OK button passes the current folder and the remembered
 * name to the activity, which first checks the choice with isFileValid.
 */
package com.teldezo.lib.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.teldezo.lib.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * File picker dialog. It lists a folder, starting at external storage: the root, the parent
 * folder, the sub-folders and the files whose extension is in the list, in either case. The
 * activity that shows it implements FileSelectCallbacks.
 */
public class FileSelectFragment extends DialogFragment implements AdapterView.OnItemClickListener, DialogInterface.OnClickListener {

    public interface FileSelectCallbacks {
        void onConfirmSelect(String absolutePath, String fileName, Map<String, Object> params);

        boolean isFileValid(String absolutePath, String fileName, Map<String, Object> params);
    }

    private static final String ICON = "icon";
    private static final String NAME = "name";
    private static final String FILE = "file";

    private String[] mExtensions;
    private Map<String, Object> mParams;
    private File mFolder = Environment.getExternalStorageDirectory();
    /**
     * The chosen file's name, always inside mFolder, because openFolder clears it whenever the
     * folder changes. Null means nothing is chosen.
     */
    private String mFileName;
    /**
     * Backs the adapter directly. Each map holds an icon resource, a display name and the File,
     * which is null for ".." at the top of the filesystem.
     */
    private final List<Map<String, Object>> mEntries = new ArrayList<>();
    private SimpleAdapter mAdapter;

    public static FileSelectFragment show(Activity activity, String[] extensions, Map<String, Object> params) {
        FileSelectFragment fragment = new FileSelectFragment();
        fragment.mExtensions = extensions;
        fragment.mParams = params;
        fragment.show(activity.getFragmentManager(), activity.getString(R.string.tag_fragment_FileSelect));
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        mAdapter = new SimpleAdapter(getActivity(), mEntries, android.R.layout.activity_list_item,
                new String[]{ICON, NAME}, new int[]{android.R.id.icon, android.R.id.text1});
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        // Must follow the adapter's creation, since openFolder calls notifyDataSetChanged on it.
        openFolder(mFolder);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.tag_title_OpenFile)
                .setView(listView)
                .setPositiveButton(R.string.btn_ok, this)
                .setNegativeButton(R.string.btn_cancel, null)
                .create();
    }

    private void openFolder(File folder) {
        mFolder = folder;
        mFileName = null;
        mEntries.clear();
        // Root and ".." always take positions 0 and 1. At the filesystem root, ".." carries a null
        // File.
        addEntry(R.drawable.filedialog_root_m, "/", Environment.getExternalStorageDirectory());
        addEntry(R.drawable.filedialog_folder_up_m, "..", folder.getParentFile());
        // listFiles returns null for an unreadable path or a non-folder, which leaves just the two
        // fixed entries.
        File[] files = folder.listFiles();
        if (files != null) {
            // Sorted once, then listed in two passes so that every folder comes before every file.
            Arrays.sort(files);
            for (File file : files) {
                if (file.isDirectory()) {
                    addEntry(R.drawable.filedialog_folder_m, file.getName(), file);
                }
            }
            for (File file : files) {
                if (file.isFile() && hasExtension(file.getName())) {
                    addEntry(R.drawable.filedialog_jpgfile_m, file.getName(), file);
                }
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    private void addEntry(int icon, String name, File file) {
        Map<String, Object> entry = new HashMap<>();
        entry.put(ICON, icon);
        entry.put(NAME, name);
        entry.put(FILE, file);
        mEntries.add(entry);
    }

    private boolean hasExtension(String name) {
        // Takes the text after the last dot: "a.tar.gz" gives "gz". A name with no dot gives
        // lastIndexOf -1, so the whole name is compared.
        String suffix = name.substring(name.lastIndexOf('.') + 1);
        for (String extension : mExtensions) {
            if (extension.equalsIgnoreCase(suffix)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File file = (File) mEntries.get(position).get(FILE);
        // Only the ".." entry at the top has no File, and clicking it does nothing.
        if (file == null) {
            return;
        }
        if (file.isDirectory()) {
            openFolder(file);
            getDialog().setTitle(file.getPath());
        } else {
            mFileName = file.getName();
            getDialog().setTitle(mFileName);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        FileSelectCallbacks callbacks = (FileSelectCallbacks) getActivity();
        String folderPath = mFolder.getAbsolutePath();
        // With no selection, or a refused one, nothing is passed on. The dialog still closes,
        // because AlertDialog buttons dismiss it.
        if (mFileName != null && callbacks.isFileValid(folderPath, mFileName, mParams)) {
            callbacks.onConfirmSelect(folderPath, mFileName, mParams);
        }
    }
}
