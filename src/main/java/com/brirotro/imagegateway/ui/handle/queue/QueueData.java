package com.brirotro.imagegateway.ui.handle.queue;

/**
 * One accession folder of a queue and the number of its images
 */
public class QueueData {
    private final String name;
    private final int fileCount;

    public QueueData(String name, int fileCount) {
        this.name = name;
        this.fileCount = fileCount;
    }

    public String getName() {
        return name;
    }

    public int getFileCount() {
        return fileCount;
    }
}
