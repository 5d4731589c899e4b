/*
 * Replaces a calendar data file with new bytes so that either the new content ends up installed
 * and activated, or the previous file is put back. The bytes are validated first and then written
 * and synced to a temp file beside the target. The current target is copied to a synced backup,
 * and the temp file is renamed over the target before the caller's activation step runs. Both
 * replace overloads are static synchronized, so concurrent replacements run one after another.
 */
package com.ixtevik.taghvimeshift.update;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

final class AtomicCalendarStore {
    interface Validator {
        void validate(byte[] candidate) throws Exception;
    }

    interface Activation {
        void activate() throws Exception;
    }

    private AtomicCalendarStore() {
    }

    static synchronized void replace(File target, byte[] canonical, Validator validator) throws Exception {
        replace(target, canonical, validator, () -> {});
    }

    static synchronized void replace(File target, byte[] canonical, Validator validator,
                                     Activation activation) throws Exception {
        // Validation runs before any file is created, so a rejected candidate leaves the directory
        // unchanged.
        validator.validate(canonical);
        File directory = target.getParentFile();
        if (directory == null || (!directory.isDirectory() && !directory.mkdirs())) {
            throw new IOException("Cannot create bank directory");
        }
        // The temp file is created in the target's own directory, so the final step is a rename
        // within one directory rather than a copy.
        File temporary = File.createTempFile("event-bank-", ".download", directory);
        File backup = null;
        boolean committed = false;
        boolean preserveBackup = false;
        try {
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write(canonical);
                output.flush();
                output.getFD().sync();
            }
            if (target.exists()) {
                backup = File.createTempFile("event-bank-", ".previous", directory);
                try (FileInputStream input = new FileInputStream(target);
                     FileOutputStream output = new FileOutputStream(backup)) {
                    byte[] buffer = new byte[32 * 1024];
                    int count;
                    while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
                    output.flush();
                    output.getFD().sync();
                }
            }
            try {
                if (!temporary.renameTo(target)) {
                    throw new IOException("Atomic bank replacement failed");
                }
                committed = true;
                activation.activate();
            } catch (Exception activationFailure) {
                // If the rename itself failed, nothing was replaced and no rollback is needed.
                // After a commit, the backup is renamed back; when there was no previous file, the
                // new file is deleted instead.
                boolean rollbackOk = !committed || (backup != null ? backup.renameTo(target) : target.delete());
                if (!rollbackOk) {
                    preserveBackup = true;
                    // The backup is kept only when rollback cannot be confirmed, and its path is
                    // reported in the exception with the original failure as the cause.
                    throw new IOException("Rollback failed; preserved recovery copy: " + backup,
                            activationFailure);
                }
                throw activationFailure;
            }
        } finally {
            // After a successful rename the temp path no longer exists, so this only removes
            // leftovers from a failed write or rename.
            temporary.delete();
            // Retain a validated recovery copy if rollback could not be proven.
            if (backup != null && !preserveBackup) backup.delete();
        }
    }
}
