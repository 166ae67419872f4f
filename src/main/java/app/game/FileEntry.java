/*
 * Immutable manifest entry holding a relative file path, its SHA-256 hex hash and its expected
 * byte size.
 */
package app.game;

public final class FileEntry {
    public final String path, hash;
    public final long size;
    public FileEntry(String path, String hash, long size) { this.path = path; this.hash = hash; this.size = size; }
}
