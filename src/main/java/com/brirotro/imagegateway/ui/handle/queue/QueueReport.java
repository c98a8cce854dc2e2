/*
 * Reports the store or forward queue for the manager. The queue root is the app data location
 * joined with the folder named by the given property. Each subfolder becomes a QueueData holding
 * its name and its count of files, not counting .lok lock files.
 */
package com.brirotro.imagegateway.ui.handle.queue;

import com.brirotro.imagegateway.common.Defines;
import com.brirotro.imagegateway.ui.managers.PropertyManager;
import com.brirotro.util.GeneralUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the accession folders of the store and forward queues, oldest first
 */
public class QueueReport {

    public List<QueueData> scanStoreQueue() {
        return scanQueue("img.server.store.dir");
    }

    public List<QueueData> scanForwardQueue() {
        return scanQueue("img.server.fwd.dir");
    }

    private List<QueueData> scanQueue(String dirKey) {
        PropertyManager instance = PropertyManager.getInstance();
        List<File> dirs = Defines.findOnlyDirs(GeneralUtils.normalizePath(instance.getAppDataLocation(), instance.getProperty(dirKey)));
        // Ascending last-modified time puts the oldest folder first.
        dirs.sort(Comparator.comparingLong(File::lastModified));
        List<QueueData> queue = new ArrayList<>();
        for (File dir : dirs) {
            queue.add(new QueueData(dir.getName(), Defines.findOnlyFiles(dir.getPath(), ".lok").size()));
        }
        return queue;
    }
}
