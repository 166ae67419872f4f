/*
 * Holds one parsed update manifest: version numbers, raw signed text, listed files, short notes
 * and excluded ids. findHash does a linear scan and returns null when a path is absent.
 */
package app.game;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;

public final class Manifest {
    public int versionCode, minVersion;
    public String versionName = "", rawText = "";
    public final ArrayList<FileEntry> files = new ArrayList<>();
    public final LinkedHashMap<String, String> notes = new LinkedHashMap<>();
    public final HashSet<Integer> excludedIds = new HashSet<>();

    public final String findHash(String path) {
        for (FileEntry file : files)
            if (file.path.equals(path)) return file.hash;
        return null;
    }
}
