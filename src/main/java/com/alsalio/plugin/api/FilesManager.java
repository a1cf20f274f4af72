/*
 * Lets the page browse storage. rootList gathers candidate roots, keeps each readable one once and
 * serialises them. filesList serialises one folder's entries. Both build Entry objects and pass
 * them to Utils.toJSON, so the fields name, path, folder and size are the keys the page reads.
 * Only get answers; set does nothing.
 */
package com.alsalio.plugin.api;

import android.app.Activity;
import android.os.Environment;

import com.alsalio.plugin.AbstractManager;
import com.alsalio.plugin.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Storage roots and folder entries as JSON, so the page can offer local files to play.
 */
public class FilesManager extends AbstractManager {

    static public final String NAME = "files";

    static public final String METHOD_ROOT_LIST = "rootList";
    static public final String METHOD_FILES_LIST = "filesList";

    static public final String[] METHODS = {
            METHOD_ROOT_LIST,
            METHOD_FILES_LIST
    };

    private final Activity mActivity;

    public FilesManager(Activity activity) {
        mActivity = activity;
    }

    /**
     * A file or folder as the page reads it.
     */
    public static class Entry {
        public final String name;
        public final String path;
        public final boolean folder;
        public final long size;

        public Entry(File file) {
            name = file.getName();
            path = file.getAbsolutePath();
            folder = file.isDirectory();
            // Folders always report size 0 instead of whatever File.length gives for a directory.
            size = folder ? 0 : file.length();
        }
    }

    /**
     * Readable roots among the external storage, the /storage volumes and the app's own external
     * folders (the only ones newer Android lets it read).
     */
    private String rootList() {
        List<File> files = new ArrayList<>();
        // The primary external storage is added first, so it heads the result whenever it is
        // readable.
        files.add(Environment.getExternalStorageDirectory());
        File[] volumes = new File("/storage").listFiles();
        if (volumes != null)
            files.addAll(Arrays.asList(volumes));
        // getExternalFilesDirs can hold null for a volume that is unavailable; the loop below
        // skips those.
        files.addAll(Arrays.asList(mActivity.getExternalFilesDirs(null)));
        // Keyed by absolute path, so a folder reached both as primary storage and under /storage
        // appears once, at its first position.
        Map<String, Entry> roots = new LinkedHashMap<>();
        for (File file : files)
            if (file != null && file.canRead())
                roots.put(file.getAbsolutePath(), new Entry(file));
        return Utils.toJSON(roots.values());
    }

    /**
     * Entries of the folder sorted by path, "[]" when it is missing or unreadable.
     */
    private String filesList(String folder) {
        // listFiles gives null for a missing, unreadable or non-folder path, which ends as "[]".
        File[] list = new File(folder).listFiles();
        List<Entry> entries = new ArrayList<>();
        if (list != null) {
            // File ordering compares the path strings, so folders and files are mixed and sorted
            // case-sensitively.
            Arrays.sort(list);
            for (File file : list)
                entries.add(new Entry(file));
        }
        return Utils.toJSON(entries);
    }

    @Override
    public String get(String method, String value) {
        if (method == null)
            return "";
        if (method.equals(METHOD_ROOT_LIST))
            return rootList();
        else if (method.equals(METHOD_FILES_LIST))
            return filesList(value);
        return "";
    }

    @Override
    public boolean has(String method, String value) {
        return method == null ? true : Arrays.asList(METHODS).contains(method);
    }

    @Override
    public String name() {
        return NAME;
    }

    @Override
    public String[] methods() {
        return METHODS;
    }

    @Override
    public void set(String method, String value) {
    }
}
