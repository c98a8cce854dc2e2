/*
 * Claims a folder for one worker with an exclusive lock on a named file inside it. tryLock returns
 * false at once, without waiting, when the lock is taken. release frees the lock so the object can
 * lock again.
 */
package com.brirotro.imagegateway.common;

import com.brirotro.logging.Logger;
import com.brirotro.util.GeneralUtils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

/**
 * Keeps a folder for one thread of one process with a lock file in it
 */
public class DirLock {

    private Logger logger = null;
    private FileChannel channel = null;
    private FileLock lock = null;

    public DirLock(Logger logger) {
        this.logger = logger;
    }

    public boolean tryLock(String dir, String lockName) {
        String path = GeneralUtils.normalizePath(dir, lockName);
        try {
            channel = new RandomAccessFile(path, "rw").getChannel();
            // tryLock returns null if another process holds the lock, and throws
            // OverlappingFileLockException if this JVM already holds it; both cases leave lock
            // null.
            lock = channel.tryLock();
        } catch (IOException | OverlappingFileLockException ex) {
            lock = null;
        }
        if (lock == null) {
            logger.fine("Folder " + dir + " is locked by another task");
            // Closes the channel so a failed attempt leaves no open file.
            release();
            return false;
        }
        return true;
    }

    public void release() {
        try {
            if (lock != null) {
                lock.release();
            }
            if (channel != null) {
                channel.close();
            }
        } catch (IOException ex) {
            logger.info("Unable to release the lock " + ex.getMessage());
        }
        // Cleared even when releasing failed, so the next tryLock starts fresh.
        lock = null;
        channel = null;
    }
}
