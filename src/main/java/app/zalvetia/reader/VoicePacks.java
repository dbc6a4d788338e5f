/*
 * Installs a voice by downloading its files into a sibling ".part" folder and checking each
 * against its expected size and SHA-256. Only after every file matches is the folder renamed into
 * place and marked with an ".ok" file, which is what installed() looks for. A static map from
 * voice id to a stop flag allows only one running download per voice and lets cancel() and
 * delete() signal the read loop. Files already complete are skipped, and a shorter partial file is
 * resumed with an HTTP Range request.
 */
package app.zalvetia.reader;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Instalar una voz es bajar sus archivos y comprobarlos uno por uno. El
 * espacio se comprueba antes de empezar y lo que falle se vuelve a bajar.
 */
class VoicePacks {

    /**
     * Expected size and hash of one file; sha256 is compared ignoring case against the lowercase
     * hex built by hex().
     */
    static class FileSpec {
        final String url, name;
        final long size;
        final String sha256;

        FileSpec(String url, String name, long size, String sha256) {
            this.url = url; this.name = name; this.size = size; this.sha256 = sha256;
        }
    }

    interface Progress {
        void onProgress(long done, long total);
    }

    /**
     * Holds an entry only while download() runs for that voice; the finally block there removes it
     * on success, failure or cancel.
     */
    private static final Map<String, AtomicBoolean> running = new ConcurrentHashMap<>();

    static File dir(Context c, String voiceId) {
        return new File(new File(c.getNoBackupFilesDir(), "voces"), voiceId);
    }

    private static File partDir(Context c, String voiceId) {
        return new File(new File(c.getNoBackupFilesDir(), "voces"), voiceId + ".part");
    }

    /** Hasta que el último archivo está en su sitio, no existe la voz. */
    static boolean installed(Context c, String voiceId) {
        // The marker is created last, after the rename, so a folder left by a failed rename or
        // crash still reads as not installed.
        return new File(dir(c, voiceId), ".ok").exists();
    }

    static boolean downloading(String voiceId) { return running.containsKey(voiceId); }

    /** Lo que ocupa la voz, instalada o a medio bajar. */
    static long bytes(Context c, String voiceId) {
        // Both folders are summed recursively, so a partly downloaded voice reports the bytes it
        // already holds.
        return size(dir(c, voiceId)) + size(partDir(c, voiceId));
    }

    /** Si la red activa es de pago por uso. */
    static boolean metered(Context c) {
        try {
            ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Any failure getting the service is treated as an unmetered network.
            return cm != null && cm.isActiveNetworkMetered();
        } catch (Exception ex) { return false; }
    }

    static void cancel(String voiceId) {
        AtomicBoolean flag = running.get(voiceId);
        // Only sets the flag; fetch() checks it after each read, so a transfer stops at its next
        // chunk and download() clears the entry.
        if (flag != null) flag.set(true);
    }

    static void delete(Context c, String voiceId) {
        cancel(voiceId);
        remove(dir(c, voiceId));
        remove(partDir(c, voiceId));
    }

    /** Bloqueante. */
    static void download(Context c, String voiceId, List<FileSpec> files, Progress progress) throws Exception {
        if (installed(c, voiceId)) return;
        final AtomicBoolean stop = new AtomicBoolean(false);
        // putIfAbsent checks for and claims the voice in one atomic step, so two callers cannot
        // both pass.
        if (running.putIfAbsent(voiceId, stop) != null) throw new Exception("Ya se está descargando");
        try {
            // bajamos al lado y solo cuando todo está comprobado la carpeta
            // toma su nombre
            File part = partDir(c, voiceId);
            if (!part.exists() && !part.mkdirs()) throw new Exception("No se pudo crear la carpeta de las voces");

            long total = 0;
            for (FileSpec f : files) total += f.size;
            // Example: files totalling 300,000,000 bytes with 100,000,000 already in the part
            // folder give needed = 200,000,000, and at least that plus 50 MiB must be free; the
            // message would say 250 MB.
            long needed = total - size(part);   // lo ya bajado no gasta espacio
            if (new StatFs(part.getAbsolutePath()).getAvailableBytes() < needed + 50L * 1024 * 1024)
                throw new Exception("No hay espacio: hacen falta " + ((needed / 1000000) + 50) + " MB libres");

            long done = 0;
            for (FileSpec f : files) {
                File out = new File(part, f.name);
                // lo ya bajado y verificado no se vuelve a bajar
                if (out.length() != f.size || !f.sha256.equalsIgnoreCase(sha256(out)))
                    fetch(f, out, done, total, progress, stop);
                // Advances by the declared size whether the file was fetched or skipped, so
                // progress ends at total.
                done += f.size;
                progress.onProgress(done, total);
            }
            File dir = dir(c, voiceId);
            // renameTo fails when the destination already exists, so any stale copy is cleared
            // first.
            remove(dir);   // lo que hubiera en el destino impediría renombrar
            if (!part.renameTo(dir)) throw new Exception("No se pudo guardar la voz");
            if (!new File(dir, ".ok").createNewFile()) throw new Exception("No se pudo guardar la voz");
        } finally {
            running.remove(voiceId);
        }
    }

    private static void fetch(FileSpec f, File out, long baseDone, long total, Progress progress, AtomicBoolean stop) throws Exception {
        // Only a file shorter than expected is resumed; an equal or longer one is rewritten from
        // the start, because append mode is off when have is 0.
        long have = out.exists() && out.length() < f.size ? out.length() : 0;
        // un parcial bien guardado se reanuda; el hash continúa sobre lo ya bajado
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // The existing bytes are hashed first so that the final digest covers the whole file and
        // not just the new part.
        if (have > 0) hashInto(digest, out);
        HttpURLConnection con = (HttpURLConnection) new URL(f.url).openConnection();
        con.setConnectTimeout(20000);
        con.setReadTimeout(30000);
        if (have > 0) con.setRequestProperty("Range", "bytes=" + have + "-");
        int code = con.getResponseCode();
        // A 200 reply to a Range request means the server sent the whole file, so the offset and
        // digest restart and the file is overwritten.
        if (code == 200 && have > 0) { have = 0; digest = MessageDigest.getInstance("SHA-256"); } // sin rango
        else if (code != 200 && code != 206) {
            con.disconnect();
            throw new Exception("El servidor de las voces no responde (" + code + ")");
        }
        try {
            try (InputStream in = con.getInputStream();
                 FileOutputStream outStream = new FileOutputStream(out, have > 0)) {
                byte[] buf = new byte[128 * 1024];
                // Starting t at 0 makes the first chunk report progress at once; after that,
                // reports come at most about every 300 ms.
                long done = have, t = 0;
                for (int n; (n = in.read(buf)) > 0; ) {
                    // This exception is not an IOException, so it passes the catch below
                    // unchanged, and the partial file stays for a later resume.
                    if (stop.get()) throw new Exception("cancelled");
                    outStream.write(buf, 0, n);
                    digest.update(buf, 0, n);
                    done += n;
                    if (System.currentTimeMillis() - t > 300) { progress.onProgress(baseDone + done, total); t = System.currentTimeMillis(); }
                }
            }
        } catch (IOException ex) {
            // The bytes written so far are kept, so the next call sends a Range request from their
            // length.
            throw new Exception("Se cortó la descarga. Vuelve a intentarlo: seguirá donde se quedó");
        } finally { con.disconnect(); }
        // A bad file is deleted so the next attempt starts from zero instead of resuming damaged
        // bytes.
        if (out.length() != f.size || !f.sha256.equalsIgnoreCase(hex(digest.digest())))
            { out.delete(); throw new Exception("La descarga llegó dañada. Vuelve a intentarlo"); }
    }

    private static String sha256(File f) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        hashInto(digest, f);
        return hex(digest.digest());
    }

    private static void hashInto(MessageDigest d, File f) throws Exception {
        try (InputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[128 * 1024];
            for (int n; (n = in.read(buf)) > 0; ) d.update(buf, 0, n);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte v : b) sb.append(String.format("%02x", v));
        return sb.toString();
    }

    private static long size(File f) {
        if (!f.exists()) return 0;
        if (f.isFile()) return f.length();
        // listFiles returns null on an I/O error; such a folder counts as 0 bytes.
        long s = 0; File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) s += size(k);
        return s;
    }

    private static void remove(File f) {
        // Children are removed before the folder itself, because a directory can only be deleted
        // when empty; for a plain file listFiles returns null.
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) remove(k);
        f.delete();
    }
}
