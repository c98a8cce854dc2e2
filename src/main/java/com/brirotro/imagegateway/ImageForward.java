/*
 * Sends queued DICOM files from the forward directory to the server and sorts out the failures.
 * forwardImages takes each subdirectory oldest first, locks it, and passes each file through
 * populateValidateData, createDicomBuffer and writeToWeb. Together these fill one
 * StoreDicomV2Request, load the file's bytes into it and send it, deleting the file on success. A
 * StorageException from any step makes saveError write an errors.xml record under the error
 * directory, and the directory's remaining files move there. An IOException from sending leaves
 * the files for the next run, and outMessage writes success, retry and failure status lines to the
 * success forward log.
 */
package com.brirotro.imagegateway;

import com.transfer.mm2.GeneralServerResponse;
import com.transfer.mm2.PersonMoniker;
import com.transfer.mm2.StoreDicomV2Request;
import com.brirotro.client.RemoteException;
import com.brirotro.dicom.DicomHelper;
import com.brirotro.imagegateway.common.ApplicationProperties;
import com.brirotro.imagegateway.common.CompanyConnection;
import com.brirotro.imagegateway.common.Defines;
import com.brirotro.imagegateway.common.DirLock;
import com.brirotro.imagegateway.common.StorageException;
import com.brirotro.imagegateway.common.WebGateway;
import com.brirotro.imagegateway.ui.handle.errors.ErrorData;
import com.brirotro.imagegateway.ui.handle.errors.IErrors;
import com.brirotro.logging.Logger;
import com.brirotro.util.GeneralUtils;
import com.brirotro.util.HL7Utils;

import fr.apteryx.imageio.dicom.DicomMetadata;
import fr.apteryx.imageio.dicom.DicomReader;
import fr.apteryx.imageio.dicom.PersonName;
import fr.apteryx.imageio.dicom.Tag;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.imageio.stream.FileImageInputStream;

public class ImageForward {


    private ApplicationProperties appProps    = null;
    private Logger           forwardLogger    = null;

    /**
     * Absolute paths built from the installed data path and the configured relative directories:
     * localFwdPath is scanned, and localErrorPath receives failed directories.
     */
    private String           localFwdPath      = "";
    private String           localErrorPath    = "";
    private CompanyConnection connection       = null;



    public ImageForward(CompanyConnection connection) {

        this.appProps = ApplicationProperties.getApplicationProperties();

        String dataLocation       = this.appProps.getInstalledDataPath();
        this.forwardLogger        = this.appProps.getAppFwdLogger();
        this.localFwdPath         = GeneralUtils.normalizePath(dataLocation, this.appProps.getProperty("img.server.fwd.dir"));
        this.localErrorPath       = GeneralUtils.normalizePath(dataLocation, this.appProps.getProperty("img.server.fwd.errors.dir"));
        this.connection           = connection;

    }



    /**
     * Scans once per call; a directory whose lock cannot be taken is skipped and seen again on the
     * next call.
     */
    public void forwardImages() {


        // Scan the local forward directory for image directories

        List<File> dirList = Defines.findOnlyDirs(this.localFwdPath);

        // Sort the List by oldest first
        Collections.sort(dirList, new Comparator<File>() {
            // Orders by last-modified time so the oldest directories go first; equal times keep
            // their listed order because Collections.sort is stable.
            @Override
            public int compare(File file1, File file2) {
                Long f1 = file1.lastModified();
                Long f2 = file2.lastModified();
                return f1.compareTo(f2);
            }
        });


        for (File dir : dirList) {


            String dirpath = dir.getPath();

            // Check for and take a lock on the local directory file
            DirLock dirLock = new DirLock(this.forwardLogger);
            boolean hasLock = dirLock.tryLock(dirpath, "lock.lok");

            // Only process if the lock was taken
            if(hasLock) {


                List<File> files = Defines.findOnlyFiles(dir.getPath(),".lok");

                if( ! files.isEmpty() ) {

                    for (File file : files) {

                        // A fresh request for each file, so no field from the previous image
                        // carries over.
                        StoreDicomV2Request dicomRequest = new StoreDicomV2Request();

                        // The steps run in order and stop at the first exception. Validation fills
                        // the request fields that the failure line and saveError read, and the
                        // file is read into memory and sent only once its metadata passes.
                        try {

                            // Populate dicom request
                            populateValidateData(file, dicomRequest);

                            // Create byte buffer from image file
                            createDicomBuffer(file, dicomRequest);

                            // Write image binary to web
                            writeToWeb(file, dicomRequest);

                        } catch (StorageException ex) {


                            // Write the errors.xml to the error directory and move the
                            // images of this directory there.
                            String epath = saveError(dicomRequest, ex.getMessage());

                            // Move from local data dir to local error dir
                            String fPath = dir.getPath();
                            // The listing is taken again because files sent earlier in this pass
                            // were deleted, so only unsent files move into the error subdirectory
                            // that saveError returned.
                            List<File> fwdFiles = Defines.findOnlyFiles(fPath, ".lok");
                            for( File fwdFile : fwdFiles ) {


                                this.forwardLogger.info("The File Name: " + fwdFile.getName() + " is being move to the error directory " + this.localErrorPath);

                                String efile = GeneralUtils.normalizePath(epath, fwdFile.getName());
                                File eFile = new File(efile);


                                try {

                                    // Copy, then delete. If the copy fails the exception is
                                    // swallowed and the original is not deleted, so that file
                                    // stays in the forward directory.
                                    GeneralUtils.copyFile(fwdFile, eFile);
                                    fwdFile.delete();

                                } catch (IOException eex2) {

                                }

                            }

                            // Stops this directory, since its remaining files were just moved and
                            // the list held by the outer loop still names them.
                            break;

                        } catch (IOException ex) {


                            this.forwardLogger.info("Communication Link to MediMatrix is down.  Unable to forward images ");
                            // Only writeToWeb throws IOException here. The unsent files stay where
                            // they are, and the directory is tried again on the next scheduled
                            // run.
                            break;


                        }
                    }
                } else  {

                    // The directory has no image files left, so remove it
                    // while holding the protect MUTEX.
                    synchronized(Defines.MUTEX_PROTECT) {

                        // The lock is released before deleteDir removes the directory it was taken
                        // on. Doing both steps under Defines.MUTEX_PROTECT keeps other code that
                        // synchronizes on that object out of the directory between them.
                        dirLock.release();
                        GeneralUtils.deleteDir(dir);

                    }

                }

                // Release the lock on the file after processing.
                dirLock.release();
            }
        }
    }


    /**
     * Reads the image file into the image data of the request.
     */

    private void createDicomBuffer(File f, StoreDicomV2Request dicomRequest) throws StorageException {


        // Reads the file through a 1024-byte buffer into memory; read returns -1 at end of file,
        // which ends the loop, and the full contents become the request's image data.
        int  buffSize    = 1024;

        FileInputStream fis   = null;
        ByteArrayOutputStream bos   = null;


        try {

            fis = new FileInputStream(f);
            bos = new ByteArrayOutputStream(buffSize);


            int    len = 0;
            byte[] buff = new byte[buffSize];


            while( (len=fis.read(buff, 0, buffSize)) > 0 ) {
                bos.write(buff, 0, len);

            }


            dicomRequest.setDicomImageData(bos.toByteArray());


            fis.close();
            bos.flush();
            bos.close();


        } catch( IOException ex) {

            try {
                if(fis!=null) {
                    fis.close();
                }

                if(bos!=null) {
                    bos.flush();
                }

                if(bos!=null) {
                    bos.close();
                }

            }catch(IOException ioex) {}


            this.forwardLogger.info("The File Name: " + f.getName() + " generated the IOException when creating the byte array" + ex.getMessage());
            this.forwardLogger.info(GeneralUtils.dumpStack(ex));
            // A read failure is reported as a FAILURE line and rethrown as a StorageException, so
            // the caller treats it like invalid metadata and moves the directory to the error
            // location.
            String fm = outMessage(f.getName(), dicomRequest,"FAILURE", "The File Name: " + f.getName() + " generated the IOException when creating the byte array. " );
            StorageException se = new StorageException(fm);
            throw new StorageException(se);

        } finally {

            try {
                if(fis!=null) {
                    fis.close();
                }

                if(bos!=null) {
                    bos.flush();
                }

                if(bos!=null) {
                    bos.close();
                }

            }catch(IOException ioex) {}


        }

    }


    /**
     * Sends the request to the server and deletes the file on success.
     */

    private void writeToWeb(File f, StoreDicomV2Request dicomRequest) throws StorageException, IOException {


        try {
            dicomRequest.setMessage("dicom_store_V2");
            GeneralServerResponse rsp = (GeneralServerResponse)WebGateway.sendMessage(this.connection, dicomRequest);
            this.forwardLogger.info("The File Name: " + f.getName() + " has been moved to the MM server.");
            this.forwardLogger.info("Response from the MM server: " + rsp.getInfoMessage());


            outMessage(f.getName(), dicomRequest, "SUCCESS", "No Errors");
            // The file is deleted only after a response arrives, so a file whose send threw stays
            // in place for a later attempt.
            f.delete();

        } catch( IOException e )   {


            this.forwardLogger.info("The File Name: " + f.getName() + " generated the IOException writing to the MM Server" + e.getMessage());
            this.forwardLogger.info("The File Name: " + f.getName() + " will try to send again on the next scheduled forward ");
            this.forwardLogger.info(GeneralUtils.dumpStack(e));

            outMessage(f.getName(), dicomRequest,"RETRY", "The File Name: " + f.getName() + " generated the IOException writing to the MM Server" + e.getMessage());
            // Rethrown as a plain IOException so forwardImages stops this directory and keeps its
            // files for retry. The RemoteException below instead reports the file as a failure and
            // sends the directory to the error location.
            throw new IOException(e.getMessage());


        } catch( RemoteException e )   {


            this.forwardLogger.info("The File Name: " + f.getName() + " generated the RemoteException " +  e.getMessage());
            this.forwardLogger.info(GeneralUtils.dumpStack(e));
            String fm = outMessage(f.getName(), dicomRequest, "FAILURE" ,e.getMessage());
            StorageException se = new StorageException(fm);
            throw new StorageException(se);

        }

    }


    /**
     * Reads the DICOM metadata of the file into the request and validates it.
     */

    private void populateValidateData(File fwdFile, StoreDicomV2Request dicomRequest) throws StorageException {


        FileImageInputStream fiis  = null;
        DicomReader          reader = null;


        try {



            // Demographic problems are collected rather than thrown at once, each followed by " **
            // ", so one FAILURE report lists them all. For example, a file with no patient ID and
            // no birth date gives No Patient ID found ** No valid patient DOB! ** . The values
            // filled in meanwhile give the status line and errors.xml something to show.
            boolean  storeError = false;
            StringBuilder errorBuffer = new StringBuilder();


            fiis = new FileImageInputStream(fwdFile);
            Iterator readers = ImageIO.getImageReadersByFormatName("dicom");
            // Takes the first ImageIO reader registered for the dicom format, so a DICOM ImageIO
            // plugin must be available for next() to return one.
            reader = (DicomReader)readers.next();
            reader.setInput(fiis);
            DicomMetadata   dmd = reader.getDicomMetadata();

            DicomHelper.removeUnwritableElements2(dmd.getDataSet(), this.forwardLogger, ImageForward.class);


            // Patient ID (0010,0020)
            String patientID = dmd.getDataSet().getString(Tag.PatientID);
            if( GeneralUtils.nullOrEmpty(patientID)) {

                patientID  = "0";
                storeError = true;
                errorBuffer.append("No Patient ID found");
                errorBuffer.append(" ** ");
            }
            patientID = Defines.normalizePID(patientID);
            dicomRequest.setPatientID(patientID);



            // Patient Name (0010,0010)

            PersonName personName = (PersonName)dmd.getDataSet().getObject(Tag.PatientName);
            PersonMoniker patientMoniker = new PersonMoniker();

            if( personName == null )  {

                storeError = true;
                errorBuffer.append("Missing all of patient name!");
                errorBuffer.append(" ** ");

                // use anonymous person value so the errors.xml can be written
                patientMoniker.setPersonLastName("LastNameMissing");
                patientMoniker.setPersonFirstName("FirstLastMissing");
            }  else {
                patientMoniker.setPersonName(personName.get(0));
            }

            // These checks also run when personName is present, so a name whose last or first part
            // is empty still counts as an error.
            if(GeneralUtils.nullOrEmpty(patientMoniker.getPersonLastName())) {

                storeError = true;
                errorBuffer.append("No valid patient last name!");
                errorBuffer.append(" ** ");
            }


            if(GeneralUtils.nullOrEmpty(patientMoniker.getPersonFirstName())) {

                storeError = true;
                errorBuffer.append("No valid patient first name!");
                errorBuffer.append(" ** ");
            }

            dicomRequest.setPatientName(patientMoniker);

            // DOB (0010,0030)

            LocalDate day = dmd.getDataSet().getLocalDate(Tag.PatientBirthDate);
            String jdbc_dob = "";

            if(day == null)   {

                storeError = true;
                errorBuffer.append("No valid patient DOB!");
                errorBuffer.append(" ** ");
                jdbc_dob = "1776-01-01";

            }  else {


                jdbc_dob = day.format(DateTimeFormatter.ISO_LOCAL_DATE);
                // Birth years before 1890 are rejected: 1885-03-04 is replaced by the fixed date
                // 1776-01-01, while 1990-05-17 is sent as 1990-05-17.
                if(day.getYear()<1890) {
                    storeError = true;
                    errorBuffer.append("Year not valid in patient DOB!");
                    errorBuffer.append(" ** ");
                    jdbc_dob = "1776-01-01";
                }

                if(day.getMonthValue() < 1 || day.getMonthValue() > 12) {
                    storeError = true;
                    errorBuffer.append("Month not valid in patient DOB!");
                    errorBuffer.append(" ** ");
                    jdbc_dob = "1776-01-01";
                }

                if(day.getDayOfMonth() < 1 || day.getDayOfMonth() > 31) {
                    storeError = true;
                    errorBuffer.append("Day not valid in patient DOB!");
                    errorBuffer.append(" ** ");
                    jdbc_dob = "1776-01-01";
                }

            }

            dicomRequest.setPatientDOB(jdbc_dob);

            // Sex (0010,0040)
            String sex = dmd.getDataSet().getString(Tag.PatientSex);
            // A missing sex is written back into the data set as O and not counted as an error.
            // The value is stored in extra info under Tag.PatientSex, where saveError reads it.
            if(GeneralUtils.nullOrEmpty(sex)) {
                dmd.getDataSet().set(Tag.PatientSex, "O");
                sex = dmd.getDataSet().getString(Tag.PatientSex);
            }

            dicomRequest.addExtraInfo(Tag.PatientSex, sex);


            // Accession Number (0008,0050)
            String accessionNumber = dmd.getDataSet().getString(Tag.AccessionNumber);
            if( GeneralUtils.nullOrEmpty(accessionNumber)) {

                storeError = true;
                errorBuffer.append("No valid accession number!");
                errorBuffer.append(" ** ");


                // generate a number of at most 15 digits from the current time
                String millis = String.valueOf(System.currentTimeMillis());
                // Keeps at most 15 digits: a 13-digit millisecond count is used whole, and a
                // 17-digit one keeps its last 15 (start index 17 - 15 = 2). The generated number
                // is also written back to the data set.
                if( millis.length() < 16 ) {
                    accessionNumber = millis;

                } else {
                    int startIndex = millis.length() - 15;
                    accessionNumber = millis.substring(startIndex);
                }

                dmd.getDataSet().set(Tag.AccessionNumber, accessionNumber);
            }

            dicomRequest.setAccessionNumber(accessionNumber);



            // Study ID (0020,0010) - optional
            String studyID = dmd.getDataSet().getString(0x00200010);
            // Study ID and study date are optional: an absent study ID becomes 0, and an absent
            // date adds no entry under key 4.
            if( GeneralUtils.nullOrEmpty(studyID) ) {
                studyID = "0";
            }

            dicomRequest.setStudyID(studyID);


            // Study Date (0008,0020) - optional
            LocalDate studyDate = dmd.getDataSet().getLocalDate(0x00080020);
            if( studyDate != null  )  {

                String studyDt = studyDate.format(DateTimeFormatter.ISO_LOCAL_DATE);
                dicomRequest.addExtraInfo(4, studyDt);
            }


            // Demographic errors are thrown here, before the UID checks, so a missing UID is
            // reported only once the demographics pass. UID failures throw without writing a
            // status line.
            if( storeError )  {

                // The caller moves the files to the error directory
                outMessage(fwdFile.getName(), dicomRequest, "FAILURE", errorBuffer.toString());
                throw new StorageException(errorBuffer.toString());
            }



            // Study Instance UID (0020,000D)
            String studyInstance = dmd.getDataSet().getString(0x0020000D);
            if(GeneralUtils.nullOrEmpty(studyInstance)) {

                throw new StorageException("No valid study instance UID!");
            }

            // Extra info keys 0 to 3 carry the study, series and SOP instance UIDs and the image
            // number; key 4 holds the study date when present.
            dicomRequest.addExtraInfo(0, studyInstance);


            // Series Instance UID (0020,000E)
            String seriesInstance = dmd.getDataSet().getString(0x0020000E);
            if(GeneralUtils.nullOrEmpty(seriesInstance)) {

                throw new StorageException("No valid series instance UID!");
            }

            dicomRequest.addExtraInfo(1, seriesInstance);


            // SOP Instance UID (0008,0018)
            String sopInstance = dmd.getDataSet().getString(0x00080018);
            if(GeneralUtils.nullOrEmpty(sopInstance)) {

                throw new StorageException("No SOP instance UID!");
            }

            dicomRequest.addExtraInfo(2, sopInstance);


            // Image number (0020,0013)
            int imageNumber = dmd.getDataSet().getInt(0x00200013);
            dicomRequest.addExtraInfo(3, imageNumber);




        } catch( IOException ex) {

            // Any read error becomes a StorageException naming the file, so the caller moves the
            // directory to the error location; the finally block still disposes the reader and
            // closes the stream.
            throw new StorageException("Unable to get DICOM Meta Data from File " + fwdFile.getName());


        } finally {

            try {

                if( reader != null ) {
                    reader.dispose();
                }

                if( fiis != null ) {
                    fiis.close();
                }

            } catch(IOException ioex) {}

        }

    }


    /**
    * Builds a status line and writes it to the success forward log.
    **/
    private String outMessage (String SOP, StoreDicomV2Request dicomRequest, String status, String error ) {


        // Same layout as the scheduler's line plus SOP=, which receives the file name from every
        // caller here, for example Status=SUCCESS|SOP=img1.dcm|ID=...|Name=last,
        // first|...|Reason=No Errors.
        StringBuilder buff = new StringBuilder(256);

        // Status=<status>|SOP=<file>|ID=<patient id>|Name=<last>, <first>|Accession=<accession>|Study ID=<study id>|Reason=<error>
        buff.append("Status=");
        buff.append(status);
        buff.append("|");
        buff.append("SOP=");
        buff.append(SOP);
        buff.append("|");
        buff.append("ID=");
        buff.append(dicomRequest.getPatientID());
        buff.append("|");
        buff.append("Name=");
        buff.append( dicomRequest.getPatientName().getPersonLastName());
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
        buff.append(error);

        Logger successLogger = this.appProps.getSuccessFwdLogger();
        successLogger.info(buff.toString());

        return buff.toString();
    }



    /**
    * Create the error directory and the errors.xml record in it.
    *
    * Returns the path of the error directory.
    **/
	private String saveError(StoreDicomV2Request dicomRequest, String message ) {


        // Use the accession number as the directory name, or a generated key if there is none
        // or it does not name a directory below the error directory
        String dirName = dicomRequest.getAccessionNumber();
        // The accession number becomes the directory name only if it resolves to a path strictly
        // below the error directory. An accession such as ../x, or one that resolves to the error
        // directory itself, gets a numeric key from GeneralUtils.getUniqueKey instead, fed by a
        // Random seeded with the current time.
        if(GeneralUtils.nullOrEmpty(dirName)
                || !isBelowDir(this.localErrorPath, GeneralUtils.normalizePath(this.localErrorPath, dirName))) {

            Random r = new Random(System.currentTimeMillis());
            long key = GeneralUtils.getUniqueKey(r.nextInt());
            dirName = String.valueOf(key);
        }


        Hashtable extraInfo = dicomRequest.getExtraInfo();
        String sex = (String)extraInfo.get(Tag.PatientSex);


        String path = GeneralUtils.normalizePath(this.localErrorPath, dirName);
        File fpath  = new File(path);

        // An existing directory is reused as it is: no errors.xml is written, but its path is
        // still returned and the failed files are moved into it.
        if(!fpath.exists()) {

            try {


                fpath.mkdirs();

                IErrors e = new ErrorData();
                // Create the Error Message
                e.setErrorMessage(HL7Utils.noNulls(message));
                e.setAccessionNumber(dicomRequest.getAccessionNumber());

                PersonMoniker pm =  dicomRequest.getPatientName();
                // Get Patient Info
                e.setLastName(HL7Utils.noNulls(pm.getPersonLastName()));
                e.setFirstName(HL7Utils.noNulls(pm.getPersonFirstName()));
                e.setMiddleName(HL7Utils.noNulls(pm.getPersonMiddleName()));
                e.setPatientID(HL7Utils.noNulls(dicomRequest.getPatientID()));
                e.setDOB(HL7Utils.noNulls(dicomRequest.getPatientDOB()));


                // Get the patient gender
                e.setGender(HL7Utils.noNulls(sex));


                // The record holds the error text, accession, names, patient ID, DOB and sex, each
                // text passed through HL7Utils.noNulls. A save failure is only logged, and the
                // path is still returned.
                String errorFile = GeneralUtils.normalizePath(path, "errors.xml");

                e.save(errorFile, "Error Message for " + errorFile);


            } catch(IOException ex) {

                this.forwardLogger.info("Unable to save errors.xml file to error directory " + fpath.getName());
            }
        }

        return path;
	}


    /**
    * Returns true if the path lies below the base directory.
    **/
    private static boolean isBelowDir(String baseDir, String path) {

        // Both paths are made canonical so that .. and links are resolved before comparing.
        // Path.startsWith compares whole name elements, so /data/err2 is not below /data/err. A
        // path equal to the base counts as not below, and a canonicalization failure returns
        // false, which makes saveError use a generated name.
        try {
            File base   = new File(baseDir).getCanonicalFile();
            File target = new File(path).getCanonicalFile();
            return !target.equals(base) && target.toPath().startsWith(base.toPath());

        } catch(IOException ex) {
            return false;
        }
	}

}
