/*
 * Builds a new game version from a text manifest. parseManifest checks the optional ECDSA
 * signature and every line. applyUpdate then fills a staging folder, copying files whose hash
 * matches an old source and downloading the rest by hash. Each file passes through copyWithSha256,
 * which caps its size and yields the lowercase digest compared with the manifest. Progress goes
 * through the shared Updater.progress field, and the signed manifest text is written last.
 */
package app.game;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.regex.Pattern;

public abstract class UpdateUtil {
	/**
	 * Segments of letters, digits, underscores and hyphens joined by '/', then one dot and a 1–8
	 * character extension. No segment may hold a dot, so "js/app.min.js" is rejected.
	 */
	public static final Pattern FILE_PATTERN = Pattern.compile("[A-Za-z0-9_\\-]+(/[A-Za-z0-9_\\-]+)*\\.[A-Za-z0-9]{1,8}");
	
    /**
     * Lowercase only, matching the %02x output of copyWithSha256, so an uppercase manifest hash
     * fails to parse.
     */
    public static final Pattern HASH_PATTERN = Pattern.compile("[0-9a-f]{64}");
	
    public static final Downloader fetcher = new Downloader();
	
	/**
	 * Stops at the first '=', skips whitespace and throws on any other foreign character. Each
	 * character adds 6 bits, and a byte is emitted whenever 8 are pending: four characters give 3
	 * bytes, while two give 1 byte and drop 4 bits.
	 */
	public static byte[] decodeBase64(String value) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int buffer = 0, bits = 0;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '=') break;
            int index = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".indexOf(c);
			if (index < 0) {
                if (!Character.isWhitespace(c)) throw new IllegalArgumentException("base64 inválido");
                continue;
            }
            buffer = (buffer << 6) | index;
            bits += 6;
            if (bits >= 8) { bits -= 8; output.write((buffer >> bits) & 0xFF); }
        }
        return output.toByteArray();
    }
	
	/** Copia e calcula o SHA-256 ao mesmo tempo; limita o tamanho. */
    public static String copyWithSha256(InputStream input, File output, long expected) throws IOException {
        MessageDigest digest;
        try { digest = MessageDigest.getInstance("SHA-256"); }
        catch (Exception error) { throw new IOException(error); }
        // Allows 1 KiB beyond the declared size but never more than 30 MiB; with expected 0 the
        // limit is 1024 bytes. Exceeding it throws mid-copy and leaves a partial output file.
        long limit = Math.max(expected, 0) + 1024, hardLimit = 30L * 1024 * 1024;
        long total = 0;
        byte[] buffer = new byte[65536];
		try (OutputStream out = new FileOutputStream(output)) {
            int read;
			while ((read = input.read(buffer)) > 0) {
                total += read;
                if (total > limit || total > hardLimit) throw new IOException("ficheiro grande demais");
                digest.update(buffer, 0, read);
                out.write(buffer, 0, read);
            }
        }		
        byte[] hash = digest.digest();
        StringBuilder hex = new StringBuilder(hash.length * 2);
        // Masking with 0xFF keeps negative bytes as two hex digits.
        for (byte b : hash) hex.append(String.format("%02x", b & 0xFF));
        return hex.toString();
    }
	
	/** Apaga uma pasta e todo o seu conteúdo. */
    public static void deleteRecursively(File f) {
        if (f == null || !f.exists()) return;
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteRecursively(k);
        f.delete();
    }
	
	/**
     * Lê um manifesto e, se houver chave, verifica a assinatura (linha "sig" no fim).
     * Rejeita nomes de ficheiro estranhos, caminhos perigosos ou valores grandes demais.
	 */
    public static Manifest parseManifest(String text, PublicKey publicKey)
            throws IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        // Line endings are normalised before hashing, so CRLF and LF copies verify alike.
        text = text.replace("\r\n", "\n");
        int sigPos = text.lastIndexOf("\nsig ");
        // Everything up to and including the newline before the last "sig " line is signed; the
        // text after "sig " is the base64 signature.
        String signedPart = sigPos >= 0 ? text.substring(0, sigPos + 1) : text;
        String signature = sigPos >= 0 ? text.substring(sigPos + 5).trim() : null;
        // Verification runs only when a key is given. Then a missing or wrong signature throws
        // SecurityException before any line is parsed.
        if (publicKey != null) {
            if (signature == null || signature.isEmpty()) throw new SecurityException("sem assinatura");
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(publicKey);
            verifier.update(signedPart.getBytes(StandardCharsets.UTF_8));
            if (!verifier.verify(decodeBase64(signature))) throw new SecurityException("assinatura errada");
        }
        Manifest manifest = new Manifest();
        manifest.rawText = signedPart;
        String[] lines = signedPart.split("\n");
        if (lines.length == 0 || !"SCAMUPD 1".equals(lines[0].trim())) throw new IOException("formato desconhecido");
        for (int i = 1; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.isEmpty()) continue;
            int space = line.indexOf(' ');
            if (space <= 0) throw new IOException("linha inválida");
            String key = line.substring(0, space), value = line.substring(space + 1).trim();
            switch (key) {
                // Non-numeric values throw NumberFormatException, which is not caught here.
                case "c": manifest.versionCode = Integer.parseInt(value); break;
                case "min": manifest.minVersion = Integer.parseInt(value); break;
                case "v":
                    if (value.length() > 20) throw new IOException("versão longa");
                    manifest.versionName = value; break;
                case "f": {
					// Form: "<sha256> <size> <path>". The size must be 0 to 30 MiB, the path must
					// match, duplicates fail, and more than 1500 files aborts.
					String[] parts = value.split(" ");
                    if (parts.length != 3) throw new IOException("ficheiro inválido");
                    long size = Long.parseLong(parts[1]);
					if (!HASH_PATTERN.matcher(parts[0]).matches()
                            || size < 0 || size > 30L * 1024 * 1024
                            || parts[2] == null || parts[2].length() > 120 || parts[2].contains("..")
                            || !FILE_PATTERN.matcher(parts[2]).matches()) throw new IOException("ficheiro inválido: " + parts[2]);
                    if (manifest.findHash(parts[2]) != null) throw new IOException("ficheiro repetido");
                    manifest.files.add(new FileEntry(parts[2], parts[0], size));
                    if (manifest.files.size() > 1500) throw new IOException("ficheiros a mais");
                    break;
                }
                case "n": {
                    int s = value.indexOf(' ');
                    // Only note keys of 1 to 5 characters are kept: "en Bug fixes" stores "Bug
                    // fixes" under "en".
                    if (s > 0 && s <= 5) manifest.notes.put(value.substring(0, s), value.substring(s + 1).trim());
                    break;
                }
                case "x":
                    for (String part : value.split(" ")) {
                        // Non-numeric tokens are skipped, and the loop stops once the set holds
                        // 100 ids.
                        if (manifest.excludedIds.size() >= 100) break;
                        try { manifest.excludedIds.add(Integer.parseInt(part.trim())); } catch (NumberFormatException ignored) { /* só se guardam números válidos */ }
                    }
                    break;
                default: break; // outros campos são ignorados
            }
        }
        if (manifest.versionCode <= 0 || manifest.findHash("index.html") == null) throw new IOException("manifesto incompleto");
        return manifest;
    }
	
    public static String readText(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int read;
        while ((read = input.read(buf)) > 0) {
            output.write(buf, 0, read);
            // The check follows each write, so the read ends once more than 1 MiB has been
            // gathered.
            if (output.size() > 1024 * 1024) throw new IOException("texto grande demais");
        }
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Monta a versão nova na pasta indicada, ficheiro a ficheiro. */
    public static void applyUpdate(Manifest manifest, File stagingDir, FileSource[] oldSources, Downloader fetcher, UpdateContext updateContext) throws IOException {
        // The staging folder is emptied first so nothing from an earlier attempt survives.
        deleteRecursively(stagingDir);
        if (!stagingDir.mkdirs() && !stagingDir.isDirectory()) throw new IOException("sem pasta");
        // Primeiro reaproveita os ficheiros que já existem; a barra de progresso
        // só conta o que é preciso descarregar.
        ArrayList<FileEntry> toDownload = new ArrayList<>();
        long totalBytes = 0;
        for (FileEntry entry : manifest.files) {
            String path = entry.path;
            File target = new File(stagingDir, path);
            File parent = target.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) throw new IOException("sem pasta");
            long expected = entry.size;
            boolean reused = false;
            for (FileSource source : oldSources) {
                if (source == null) continue;
				// A source is tried only if its own manifest lists the same hash, and the copy
				// must reproduce that hash; otherwise the next source in array order is tried.
				if (!entry.hash.equals(source.expectedHash(path))) continue;
                try (InputStream input = source.open(path)) {
                    reused = entry.hash.equals(copyWithSha256(input, target, expected));
                } catch (IOException ignored) { reused = false; /* continua a olhar por outro lado */ }
                if (reused) break;
            }
            if (!reused) {
                toDownload.add(entry);
                // Each file counts at least 1 toward the total, so empty files still advance
                // progress.
                totalBytes += Math.max(1, expected);
            }
        }
        Context updContext = updateContext.context;
		ActivityRef callback = updateContext.callback;
		if (Updater.progress != 0) {
            Updater.progress = 0;
            Updater.notifyProgress(updContext, callback);
        }
        long doneBytes = 0;
        for (FileEntry entry : toDownload) {
            String path = entry.path;
            long expected = entry.size;
            File target = new File(stagingDir, path);
            File part = new File(stagingDir, entry.path + ".part");
			// Files are fetched by hash, not path.
			String url = Updater.base() + "f/" + entry.hash;
            String actual;
            try (InputStream input = fetcher.getStream(url)) {
                actual = copyWithSha256(input, part, expected);
            }
            // The .part file is renamed into place only after its hash and exact size match. A
            // mismatch deletes it and throws SecurityException out of applyUpdate.
            if (!entry.hash.equals(actual) || part.length() != expected) {
                part.delete();
                throw new SecurityException("ficheiro diferente do esperado: " + path);
            }
            if (!part.renameTo(target)) throw new IOException("não deu para guardar " + path);
            doneBytes += Math.max(1, expected);
            // With 300 total bytes, finishing a 100-byte file gives 100*100/300 = 33. Listeners
            // are notified only when the percent changes.
            int percent = (int) Math.min(100, doneBytes * 100 / Math.max(1, totalBytes));
            if (percent != Updater.progress) {
                Updater.progress = percent;
                Updater.notifyProgress(updContext, callback);
            }
        }
        try (OutputStream output = new FileOutputStream(new File(stagingDir, "versao.txt"))) {
            output.write(manifest.rawText.getBytes(StandardCharsets.UTF_8));
        }
        if (!new File(stagingDir, "index.html").isFile()) throw new IOException("falta o index.html");
    }
}
