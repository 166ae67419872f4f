/*
 * Reads the files of an installed game version, either from app assets or from a directory, and
 * pairs them with that version's manifest. Callers can then compare a file's recorded hash before
 * reusing it.
 */
package app.game;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FileSource {
    public static final int ASSETS = 0;

    /**
     * ASSETS makes source an AssetManager; any other value makes source a File directory that
     * paths resolve against.
     */
    public final int kind;
    public final Manifest manifest;
    public final Object source;

    public FileSource(Manifest manifest, Object source, int kind) { this.kind = kind; this.manifest = manifest; this.source = source; }

    public final InputStream open(String path) throws IOException {
        switch (kind) {
            case ASSETS: return ((AssetManager) source).open(path);
            default: return new FileInputStream(new File((File) source, path));
        }
    }

    public final String expectedHash(String path) {
        switch (kind) {
            case ASSETS: return manifest.findHash(path);
            default: return manifest.findHash(path);
        }
    }
}
