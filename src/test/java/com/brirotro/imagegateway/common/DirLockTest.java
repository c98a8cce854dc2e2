/*
 * Checks that one lock file name in a folder can be held by only one DirLock at a time, that
 * releasing twice throws nothing, and that a folder that does not exist cannot be locked.
 */
package com.brirotro.imagegateway.common;

import static org.junit.jupiter.api.Assertions.*;

import com.brirotro.logging.Logger;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DirLockTest {

    @TempDir
    Path dir;

    @Test
    void aFolderIsHeldByOneTaskAtATime() {
        Logger logger = new Logger(dir.resolve("lock.log").toString());
        DirLock first = new DirLock(logger);
        DirLock second = new DirLock(logger);

        assertTrue(first.tryLock(dir.toString(), "lock.lok"));
        assertFalse(second.tryLock(dir.toString(), "lock.lok"));
        first.release();
        first.release();
        assertTrue(second.tryLock(dir.toString(), "lock.lok"));
        // The missing folder is never created under the temp dir, so the lock must fail there.
        assertFalse(first.tryLock(dir.resolve("missing").toString(), "lock.lok"));
        second.release();
    }
}
