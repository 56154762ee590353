/*
 * Deletes app-private document files from a "documents" folder under the app's files directory.
 * discard removes one file only when its name fits the expected pattern and it lies directly in
 * that folder, revoking any FileProvider URI grants first; clear runs discard over every matching
 * entry.
 */
package ru.prinelin.mobile;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

final class NativeDocuments {
    private static final String PATTERN = "document-[0-9a-fA-F-]{36}\\.[a-zA-Z0-9]+";

    static File directory(Context context) {
        return new File(context.getFilesDir(), "documents");
    }

    static boolean discard(Context context, File file) {
        try {
            // Comparing canonical paths refuses a file that matches the name pattern but sits in a
            // subfolder or resolves outside the folder through ".." or links.
            File root = directory(context).getCanonicalFile();
            if (!file.getName().matches(PATTERN)
                    || !root.equals(file.getCanonicalFile().getParentFile())) {
                return false;
            }
            // A file that is already gone counts as removed.
            if (!file.exists()) {
                return true;
            }
            if (!file.isFile()) {
                return false;
            }
            // Read and write grants on the file's ".updates" FileProvider URI are revoked before
            // deletion; an exception from the lookup or the revoke makes discard return false.
            context.revokeUriPermission(
                    FileProvider.getUriForFile(context, context.getPackageName() + ".updates", file),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            return file.delete();
        } catch (IOException | IllegalArgumentException | SecurityException ignored) {
            return false;
        }
    }

    static boolean clear(Context context) {
        File root = directory(context);
        if (!root.exists()) {
            return true;
        }
        File[] files = root.listFiles();
        // listFiles returns null when the folder can't be listed, which is reported as a failure.
        if (files == null) {
            return false;
        }
        boolean deleted = true;
        for (File file : files) {
            if (file.getName().matches(PATTERN)) {
                // discard is called before the && so that every file is still tried after an
                // earlier deletion has failed.
                deleted = discard(context, file) && deleted;
            }
        }
        return deleted;
    }
}
