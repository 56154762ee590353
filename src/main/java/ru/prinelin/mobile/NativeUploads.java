/*
 * Saves incoming upload streams as files inside a session directory named with a random UUID under
 * a parent directory. The constructor first sweeps UUID-named directories that no live instance in
 * this process has registered, then creates and registers its own. capture copies into a .part
 * file and renames it to .upload only after a complete, non-empty copy within the limit has been
 * synced. close marks the session closed, which stops in-flight captures, and then removes the
 * directory.
 */
package ru.prinelin.mobile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

final class NativeUploads {
  final File directory;
  /**
   * Shared by all instances and guarded by synchronizing on itself, so the sweep never removes a
   * session that is still open.
   */
  private static final Set<String> active = new HashSet<>();
  private volatile boolean closed;

  NativeUploads(File parent) throws IOException {
    if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("Cannot create upload storage");
    synchronized (active) {
      File[] children = parent.listFiles();
      // An entry is swept only if it has a 36-character UUID-style name, is not registered as
      // active and is not a symlink.
      if (children != null) for (File child : children)
        if (child.getName().matches("[0-9a-f-]{36}") && !active.contains(child.getAbsolutePath()) &&
            !Files.isSymbolicLink(child.toPath())) clean(child);
      directory = new File(parent, UUID.randomUUID().toString());
      if (!directory.mkdir()) throw new IOException("Cannot create upload session");
      active.add(directory.getAbsolutePath());
    }
  }

  NativeTransport.Upload capture(String name, String type, InputStream input, int limit)
      throws IOException {
    // The limit must be between 1 byte and 50 MiB.
    if (closed || limit < 1 || limit > NativeTransport.MAX_UPLOAD) throw new IOException("Upload session closed");
    // The temporary and final files share one UUID stem, so each capture gets its own pair.
    File tmp = new File(directory, UUID.randomUUID() + ".part");
    File file = new File(directory, tmp.getName().replace(".part", ".upload"));
    boolean ready = false;
    try {
      try (FileOutputStream output = new FileOutputStream(tmp)) {
        byte[] buffer = new byte[32768];
        long total = 0;
        int count;
        while ((count = input.read(buffer)) != -1) {
          total += count;
          // The total is checked before the write, so the file never holds more than limit bytes.
          // A closed session or an interrupted thread also ends the copy.
          if (total > limit || closed || Thread.currentThread().isInterrupted())
            throw new IOException("Upload capture stopped");
          output.write(buffer, 0, count);
        }
        if (total == 0) throw new IOException("Empty upload");
        // Forces the data to storage before the rename, so a .upload file is always complete.
        output.getFD().sync();
      }
      // Checked again because close may have run while the copy was in progress.
      if (closed) throw new IOException("Upload session closed");
      Files.move(tmp.toPath(), file.toPath());
      // Once moved, the finished file is kept even if building the upload fails.
      ready = true;
      return new NativeTransport.Upload(name, type, file);
    } finally {
      // After a successful move the .part file no longer exists, so this delete only matters on
      // failure.
      tmp.delete();
      if (!ready) file.delete();
    }
  }

  void discard(NativeTransport.Upload upload) {
    // Deletes only files directly inside this session's directory.
    if (upload.file != null && upload.file.getParentFile().equals(directory)) upload.file.delete();
  }

  void clear() {
    clean(directory);
    // clean deletes the directory itself, so clear recreates it for an open session.
    if (!closed && !directory.exists()) directory.mkdir();
  }

  void close() {
    closed = true;
    clean(directory);
    synchronized (active) {
      active.remove(directory.getAbsolutePath());
    }
  }

  /**
   * Deletes only regular, non-symlink files named like a UUID with .part or .upload. The final
   * delete of the root succeeds only if nothing else remains in it.
   */
  private static void clean(File root) {
    File[] children = root.listFiles();
    if (children != null) for (File child : children)
      if (child.getName().matches("[0-9a-f-]{36}\\.(part|upload)") && child.isFile() &&
          !Files.isSymbolicLink(child.toPath())) child.delete();
    root.delete();
  }
}
