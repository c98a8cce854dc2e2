/*
 * Stand-in for the brirotro DICOM helper library: removes from a data set
 * the elements the DICOM writer cannot write back as they were read.
 */
package com.brirotro.dicom;

import com.brirotro.logging.Logger;
import fr.apteryx.imageio.dicom.DataSet;

public final class DicomHelper {

    private DicomHelper() {
    }

    @SuppressWarnings("rawtypes")
    /** Removes group lengths (gggg,0000), stale once values change, and stray file meta (0002,xxxx). */
    public static void removeUnwritableElements2(DataSet ds, Logger logger, Class cls) {
        for (int tag : ds.tags()) {
            boolean groupLength = (tag & 0xFFFF) == 0;
            if (groupLength || tag >>> 16 == 2) {
                ds.remove(tag);
                if (logger != null) {
                    logger.fine(String.format("%s: removed %s element (%04X,%04X)", cls.getSimpleName(),
                            groupLength ? "group length" : "file meta", tag >>> 16, tag & 0xFFFF));
                }
            }
        }
    }
}
