/*
 * Moves DICOM files from per-accession folders in the local store into matching folders in the
 * forward area. processImages walks the store folders oldest first and skips any changed within
 * the last storePolling seconds. For each ready folder it takes a lock file in the forward folder,
 * then sends each file through getTransferSyntax and convertAndMove. getTransferSyntax reads the
 * transfer syntax and fills a StoreDicomV2Request with patient fields, which feed the status line
 * outMessage writes. Creating, copying and deleting files happen inside Defines.MUTEX_PROTECT, the
 * lock shared with other code touching these folders.
 */
package com.brirotro.imagegateway;

import com.transfer.mm2.PersonMoniker;
import com.transfer.mm2.StoreDicomV2Request;
import com.brirotro.dicom.DicomHelper;
import com.brirotro.imagegateway.common.ApplicationProperties;
import com.brirotro.imagegateway.common.Defines;
import com.brirotro.imagegateway.common.DirLock;
import com.brirotro.logging.Logger;
import com.brirotro.util.GeneralUtils;
import com.brirotro.util.UtilsException;
import com.brirotro.util.WebiDateTime;

import fr.apteryx.imageio.dicom.DataSet;
import fr.apteryx.imageio.dicom.DicomMetadata;
import fr.apteryx.imageio.dicom.DicomReadParam;
import fr.apteryx.imageio.dicom.DicomReader;
import fr.apteryx.imageio.dicom.DicomWriteParam;
import fr.apteryx.imageio.dicom.DicomWriter;
import fr.apteryx.imageio.dicom.PersonName;
import fr.apteryx.imageio.dicom.Tag;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.FileImageOutputStream;

public class StoreProcessImage {

    private ApplicationProperties appProps = null;
    private Logger logger = null;
    private Logger forwardLogger = null;
    /**
     * Both paths are resolved against the installed data path in the constructor; the forward path
     * is the parent of one folder per accession.
     */
    private String localStorePath = "";
    private String localFwdPath = "";
    /**
     * Minimum quiet time for a store folder before canProcess lets it through; it stays 1 when the
     * property is missing or not a number.
     */
    private long storePolling = 1;

    public StoreProcessImage() {
        appProps = ApplicationProperties.getApplicationProperties();
        logger = appProps.getAppStoreLogger();
        forwardLogger = appProps.getAppFwdLogger();
        String dataLocation = appProps.getInstalledDataPath();
        // get local and forward paths
        localStorePath = GeneralUtils.normalizePath(dataLocation, appProps.getProperty("img.server.store.dir"));
        localFwdPath = GeneralUtils.normalizePath(dataLocation, appProps.getProperty("img.server.fwd.dir"));

        String sp = appProps.getProperty("img.server.store.polling", "1");
        try {
            // A NumberFormatException is swallowed here, so a bad property value leaves
            // storePolling at its initial 1.
            storePolling = Long.valueOf(sp);
        } catch (NumberFormatException ex) {
            // does not matter
        }
    }

    /**
     * Process folders of accessions containing series and images
     */
    public void processImages() {

        // find the accession directories in the store
        List<File> dirs = Defines.findOnlyDirs(localStorePath);

        // order by date first
        Collections.sort(dirs, new Comparator<File>() {
            // Sorts in ascending last-modified order, so the oldest folder goes first; folders
            // modified at 1000 and 2000 ms are handled in that order.
            public int compare(File file1, File file2) {
                Long f1 = file1.lastModified();
                Long f2 = file2.lastModified();
                return f1.compareTo(f2);
            }
        });

        // transfer each directory (patient / accession)
        for (File dir : dirs) {
            // Folders still being written are skipped on this pass and looked at again on the next
            // call.
            if (canProcess(dir)) {

                // count the files in the directory
                int fcount = dir.listFiles().length;
                // The count comes from listFiles, so it includes subfolders as well as files.
                if (fcount != 0) {
                    logger.info("Start Processing " + dir.getName() + " containing " + fcount);
                } else {
                    logger.info("End Processing " + dir.getName());
                }

                // accession number for this group
                String accession = dir.getName();
                // gather files for each accession
                List<File> files = Defines.findOnlyFiles(dir.getPath());
                // is possible no images exist
                if (files.isEmpty()) {
                    // remove the empty directory
                    synchronized (Defines.MUTEX_PROTECT) {
                        // A folder with no plain files is deleted and the loop moves on; leaving
                        // the synchronized block by continue still releases the mutex.
                        GeneralUtils.deleteDir(dir);
                        // get out
                        continue;
                    }
                }

                // create the forward directory location for the accession
                String fwd = GeneralUtils.normalizePath(localFwdPath, accession);
                // The forward folder takes the same name as the store folder, so the accession
                // grouping is kept.
                File fwdDir = new File(fwd);

                synchronized (Defines.MUTEX_PROTECT) {
                    // The existence check and mkdirs run under the mutex so two threads do not
                    // both try to create the same folder.
                    if (!fwdDir.exists()) {
                        fwdDir.mkdirs();
                    }
                }

                // transfer the images while holding the forward directory lock
                DirLock dLock = new DirLock(forwardLogger);
                // If the lock file cannot be taken, none of this folder's files are touched and
                // they stay in the store for a later pass.
                boolean hasLock = dLock.tryLock(fwd, "lock.lok");
                if (hasLock) {
                    try {
                        for (File file : files) {
                            // Files are handled one at a time while the lock is held.
                            processImage(fwdDir, file);
                        }
                    } finally {
                        // Releasing in finally frees the forward folder even when handling a file
                        // throws.
                        dLock.release();
                    }
                }
            }
        }
    }

    /**
     * Returns true only when the gap between now and the folder's last-modified time, as returned
     * by diffDates, is greater than storePolling; with storePolling 1, a gap of 3 passes and a gap
     * of 1 does not. If diffDates throws, the folder is treated as ready.
     */
    private boolean canProcess(File file) {
        boolean bCanProcess = false;
        WebiDateTime curTime = new WebiDateTime(2);
        // get the directories last modification date
        long dirDt = file.lastModified();
        Date d = new Date(dirDt);
        WebiDateTime dirTime = new WebiDateTime();
        dirTime.setTime(d, 2);
        try {
            long seconds = curTime.diffDates(dirTime, 1);
            if (seconds > storePolling) {
                // we are clear for take off
                bCanProcess = true;
            }
        } catch (UtilsException ex) {
            // resort to assuming we can process
            bCanProcess = true;
        }

        return bCanProcess;
    }

    /**
     * Copy the current store image into a forwarding store therefore freeing up
     * the DicomServer folder
     *
     * @param fwdDir the forward directory
     * @param file the stored image file
     */
    private void processImage(File fwdDir, File file) {
        // The forwarded copy keeps the source file's name inside the accession's forward folder.
        String fwdOut = GeneralUtils.normalizePath(fwdDir.getPath(), file.getName());
        File fout = new File(fwdOut);

        // sending data type
        StoreDicomV2Request dicomRequest = new StoreDicomV2Request();
        // This call must come before convertAndMove, because it is what fills dicomRequest with
        // the fields outMessage logs.
        String ts = getTransferSyntax(file, dicomRequest);
        convertAndMove(ts, file, fout, dicomRequest);
    }

    /**
     * Opens the file with the first registered ImageIO "dicom" reader and passes its dataset to
     * populateRequest. It returns the transfer syntax UID from the file meta group. The result is
     * "UNKNOWN" when there are no meta elements or reading throws an IOException, and
     * convertAndMove then sends the file to conversion. The reader is disposed and the stream
     * closed in finally on every path.
     */
    private String getTransferSyntax(File fMeta, StoreDicomV2Request dicomRequest) {

        WarningListener listener = new WarningListener();
        String ts = "UNKNOWN";
        FileImageInputStream fiis = null;
        DicomReader reader = null;
        try {
            logger.fine("SOP= " + fMeta.getName() + "Getting local DICOM files TS");
            fiis = new FileImageInputStream(fMeta);
            Iterator readers = ImageIO.getImageReadersByFormatName("dicom");
            reader = (DicomReader) readers.next();
            reader.addIIOReadWarningListener(listener);
            reader.setInput(fiis);

            DataSet fileMetadata = reader.getFileMetaElements();
            DicomMetadata dd = reader.getDicomMetadata();

            // remove unwritable elements
            DicomHelper.removeUnwritableElements2(dd.getDataSet(), logger, StoreProcessImage.class);

            // The request is filled before the transfer syntax is read, so patient fields are
            // present even when the meta group is missing.
            populateRequest(dd, dicomRequest);

            if (fileMetadata != null) {
                // transfer syntax UID (0002,0010)
                ts = fileMetadata.getString(0x00020010);
            } else {
                ts = "UNKNOWN";
            }
        } catch (FileNotFoundException ex) {
            ts = "UNKNOWN";
        } catch (IOException ex) {
            ts = "UNKNOWN";
        } finally {
            if (reader != null) {
                reader.dispose();
            }

            if (fiis != null) {
                try {
                    fiis.close();
                } catch (IOException ex) {
                    // do nothing
                }
            }
        }

        return ts;
    }

    /**
     * Copies patient ID, name, accession number, study ID and birth date from the dataset into the
     * request. The patient ID is passed through Defines.normalizePID only when it is non-empty,
     * and otherwise left unset. The accession number is set even when null. A missing or empty
     * Study ID (0020,0010) becomes "0".
     */
    private void populateRequest(DicomMetadata dmd, StoreDicomV2Request dicomRequest) {
        // get the patient ID
        String patientId = dmd.getDataSet().getString(Tag.PatientID);
        if (!GeneralUtils.nullOrEmpty(patientId)) {
            patientId = Defines.normalizePID(patientId);
            dicomRequest.setPatientID(patientId);
        }

        // get the patient name
        PersonName personName = (PersonName) dmd.getDataSet().getObject(Tag.PatientName);
        if (personName != null) {
            PersonMoniker patientMoniker = new PersonMoniker();
            patientMoniker.setPersonName(personName.get(0));
            dicomRequest.setPatientName(patientMoniker);
        }

        // get the accession number
        String accessionNumber = dmd.getDataSet().getString(Tag.AccessionNumber);
        dicomRequest.setAccessionNumber(accessionNumber);

        // get the StudyID
        String studyID = dmd.getDataSet().getString(0x00200010);
        if (GeneralUtils.nullOrEmpty(studyID)) {
            studyID = "0";
        }
        dicomRequest.setStudyID(studyID);

        // get the patient date of birth
        LocalDate day = dmd.getDataSet().getLocalDate(Tag.PatientBirthDate);
        if (day != null) {
            // The birth date is written in ISO local date form, year-month-day separated by
            // dashes.
            String pdob = day.format(DateTimeFormatter.ISO_LOCAL_DATE);
            dicomRequest.setPatientDOB(pdob);
        }
    }

    /**
     * Files already in RLE Lossless (1.2.840.10008.1.2.5), JPEG 2000 lossless-only (…4.90) or JPEG
     * Baseline (…4.50) are copied as they are. Any other value, "UNKNOWN" included, is re-encoded
     * to JPEG 2000 lossless-only. After a SUCCESS status line the source is deleted. On an
     * IOException or RuntimeException the error and stack are logged, a FAILURE line is written,
     * and the source is deleted too, so a failed file does not stay in the store folder.
     */
    private void convertAndMove(String transferSyntax, File fin, File fout, StoreDicomV2Request dicomRequest) {
        try {
            logger.fine("SOP= " + fin.getName() + "  Inbound file transfer syntax is " + transferSyntax);
            if (transferSyntax.equals("1.2.840.10008.1.2.5")) {
                logger.fine("SOP= " + fin.getName() + " RLE file being written");
                synchronized (Defines.MUTEX_PROTECT) {
                    // The copy is byte for byte under the shared mutex, so the encoded pixel data
                    // is not touched.
                    GeneralUtils.copyFile(fin, fout);
                }
                logger.fine("SOP= " + fout.getName() + "  Stored to forward directory.");
            } else if (transferSyntax.equals("1.2.840.10008.1.2.4.90")) {
                logger.fine("SOP= " + fin.getName() + " JPEG2000 Lossless file being written");
                synchronized (Defines.MUTEX_PROTECT) {
                    GeneralUtils.copyFile(fin, fout);
                }
                logger.fine("SOP= " + fout.getName() + "  Stored to forward directory.");
            } else if (transferSyntax.equals("1.2.840.10008.1.2.4.50")) {
                logger.fine("SOP= " + fin.getName() + " JPEG Base line file being written");
                synchronized (Defines.MUTEX_PROTECT) {
                    GeneralUtils.copyFile(fin, fout);
                }
                logger.fine("SOP= " + fout.getName() + "  Stored to forward directory.");
            } else {
                // no match then make it jpeg2000
                logger.fine("SOP= " + fin.getName() + " File being converted to 2000 Lossless");
                // convert removes its partial output and rethrows on failure, which lands in the
                // catch below.
                convert(fin, fout, "1.2.840.10008.1.2.4.90");
                logger.fine("SOP= " + fout.getName() + "  Stored to forward directory.");
            }

            outMessage(fin.getName(), dicomRequest, "SUCCESS", "Move file from store to forward directory.");
            logger.fine("SOP= " + fin.getName() + " ********* Store to Forward Complete ***********");
            logger.fine(" ");

            // remove the source from the store folder
            boolean bremove = false;

            synchronized (Defines.MUTEX_PROTECT) {
                // A false result from delete is only logged; the copy in the forward folder stays
                // either way.
                bremove = fin.delete();
            }
            if (bremove) {
                logger.fine("SOP= " + fin.getName() + " has been removed");
            } else {
                logger.fine("SOP= " + fin.getName() + " failed to delete");
            }
        } catch (IOException | RuntimeException ex) {
            logger.info("SOP= " + fin.getName() + " " + ex.getMessage());
            logger.fine("SOP= " + fin.getName() + " " + GeneralUtils.dumpStack(ex));
            outMessage(fin.getName(), dicomRequest, "FAILURE", "IO / Conversion  Exception: Failed to move file from store to forward directory");
            fin.delete();
        }
    }

    /**
     * Re-reads the source and writes every frame into fout under the given transfer syntax. The
     * output header comes from the source metadata as left by removeUnwritableElements2 and handed
     * to prepareWriteSequence. On failure both streams are closed, the partial output is deleted,
     * and the exception is rethrown. The reader and writer are disposed in finally.
     */
    private void convert(File fin, File fout, String transferSyntax) throws IOException {
        FileImageInputStream fiis = null;
        FileImageOutputStream fios = null;
        DicomReader reader = null;
        DicomWriter writer = null;

        try {
            WarningListener listener = new WarningListener();
            fiis = new FileImageInputStream(fin);
            // open the source image using the DICOM reader
            Iterator readers = ImageIO.getImageReadersByFormatName("dicom");
            reader = (DicomReader) readers.next();
            reader.addIIOReadWarningListener(listener);

            reader.setInput(fiis);

            // clean up elements that cannot be written
            logger.fine("SOP= " + fin.getName() + " Removing unwritable elements during conversion");
            DicomMetadata md = reader.getDicomMetadata();
            DicomHelper.removeUnwritableElements2(md.getDataSet(), logger, StoreProcessImage.class);

            // now convert the reader into a writable image
            logger.fine("SOP= " + fin.getName() + " Start converting file to TS " + transferSyntax);
            DicomReadParam drp = new DicomReadParam();
            // Reader and writer are both set to stored values, so the pixel data passes between
            // them in the same representation.
            drp.setReadStoredValues(true);
            DicomWriteParam dwp = new DicomWriteParam();
            dwp.setWriteStoredValues(true);
            Iterator writers = ImageIO.getImageWritersByFormatName("dicom");
            writer = (DicomWriter) writers.next();
            writer.addIIOWriteWarningListener(listener);

            writer.setNormalization(1);
            writer.setTransferSyntax(transferSyntax);
            // Any file already at the output path is removed before the output stream opens on it.
            fout.delete();

            fios = new FileImageOutputStream(fout);
            writer.setOutput(fios);
            writer.prepareWriteSequence(md);
            // With true, getNumImages may scan the stream to count frames, so multi-frame files
            // have each frame read and written in order.
            for (int i = 0; i < reader.getNumImages(true); i++) {
                BufferedImage bi = reader.read(i, drp);
                writer.writeToSequence(new IIOImage(bi, null, null), dwp);
            }
            writer.endWriteSequence();
            // The streams are closed here on success; the catch closes them on failure.
            fios.close();
            fiis.close();
            logger.fine("SOP= " + fout.getName() + " Converting complete file stored to forward location.");
        } catch (IOException | RuntimeException ex) {
            if (fios != null) {
                try {
                    fios.close();
                } catch (IOException ex1) {
                    // do nothing
                }
            }
            
            if (fiis != null) {
                try {
                    fiis.close();
                } catch (IOException ex1) {
                    // do nothing
                }
            }
            
            // delete the file as it will be incomplete
            if (fout != null ) {
                fout.delete();
            }

            throw ex;
        } finally {
            if (reader != null) {
                reader.dispose();
            }
            if (writer != null) {
                writer.dispose();
            }
        }
    }

    /**
     * Builds one pipe-separated line such as "Status=SUCCESS|SOP=a.dcm|ID=123|Name=Last,
     * First|Accession=A1|Study ID=0|Reason=…" and writes it to the success store logger for both
     * SUCCESS and FAILURE. Fields never set show as "null" through StringBuilder.append.
     */
    private void outMessage(String SOP, StoreDicomV2Request dicomRequest,
            String Status, String Reason) {
        StringBuilder buff = new StringBuilder(256);
        buff.append("Status=");
        buff.append(Status);
        buff.append("|");
        buff.append("SOP=");
        buff.append(SOP);
        buff.append("|");
        buff.append("ID=");
        buff.append(dicomRequest.getPatientID());
        buff.append("|");
        buff.append("Name=");
        buff.append(dicomRequest.getPatientName().getPersonLastName());
        buff.append(", ");
        buff.append(dicomRequest.getPatientName().getPersonFirstName());
        buff.append("|");
        buff.append("Accession=");
        buff.append(dicomRequest.getAccessionNumber());
        buff.append("|");
        buff.append("Study ID=");
        buff.append(dicomRequest.getStudyID());
        buff.append("|");
        buff.append("Reason=");
        buff.append(Reason);

        Logger sf = appProps.getSuccessStoreLogger();
        sf.info(buff.toString());
    }

}
