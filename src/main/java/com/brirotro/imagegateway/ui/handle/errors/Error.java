/*
 * Repairs the DICOM files kept in one error directory and forwards them. The error details are
 * read from the directory's XML file into an ErrorData, and DICOM files are added one at a time.
 * The user's corrections are collected in a key-to-value map through the setNew methods.
 * repairDICOMFiles then rewrites each file into a fixup subdirectory with those corrections and
 * defaults applied, copies the results into a forward directory named by accession under a
 * directory lock, and returns an ErrorReport of the files that failed. The error directory is
 * deleted only when nothing failed.
 */
package com.brirotro.imagegateway.ui.handle.errors;

import com.transfer.mm2.PersonMoniker;
import com.brirotro.dicom.DicomHelper;
import com.brirotro.imagegateway.common.DirLock;
import com.brirotro.imagegateway.ui.managers.PropertyManager;
import com.brirotro.logging.Logger;
import com.brirotro.util.GeneralUtils;

import fr.apteryx.imageio.dicom.DicomMetadata;
import fr.apteryx.imageio.dicom.DicomReader;
import fr.apteryx.imageio.dicom.DicomWriter;
import fr.apteryx.imageio.dicom.PersonName;
import fr.apteryx.imageio.dicom.Tag;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.FileImageOutputStream;

/**
 * This class holds the information about an individual error.
 */
public class Error {
    private PropertyManager instance;    
    /**
     * Parsed XML error details. It stays null until setXMLErrorFile runs, so the getters that read
     * it need that call first.
     */
    private ErrorData xmlErrorData = null;  
    /**
     * DICOM files found in the error directory, in the order addDCMFiles received them. Each one
     * is repaired separately.
     */
    private ArrayList<File> dcmFiles;
    /**
     * User corrections keyed by lname, fname, mname, dob, pid, accession and gender, the same key
     * strings ErrorData uses. A missing or empty value means the file's own value is kept or
     * defaulted.
     */
    private HashMap<String, String> metaFixes;
    private File theErrorDir;
    /**
     * Root under which repaired files are forwarded, with one subdirectory per accession number.
     */
    private String forwardDir;
    private Logger logger;
    
    /**
     * Private so that instances are only made with an error directory.
     */
    private Error(){}    

    public Error(File  errorDir) { 
        instance = PropertyManager.getInstance();  
        logger = instance.getUILogger();      
        theErrorDir = errorDir;
        dcmFiles = new ArrayList<>();  
        metaFixes = new HashMap<>();
        
        // Resolves the forward root once, from the img.server.fwd.dir property relative to the
        // application data location.
        forwardDir = GeneralUtils.normalizePath(instance.getAppDataLocation(), instance.getProperty("img.server.fwd.dir"));
     }
    
    /**
     * Reads from the XML error data, so it throws NullPointerException if setXMLErrorFile has not
     * been called.
     */
    public String getErrorMessage() {
        return xmlErrorData.getErrorMessage();
    }
    
    public String getAccession() {
        return xmlErrorData.getAccessionNumber();
    }
    
    public String getPatientId() {
        return xmlErrorData.getPatientID();
    }
    
    public String getGender() {
        return xmlErrorData.getGender();
    }
    
    public String getPatientLastName() {
        return xmlErrorData.getLastName();
    }
    
    public String getPatientFirstName() {
        return xmlErrorData.getFirstName();
    }
    
    public String getPatientMiddleName() {
        return xmlErrorData.getMiddleName();
    }
    
    public String getPatientDOB() {
        return xmlErrorData.getDOB();
    }
    
    /**
     * Stored as text and applied only by a later repairDICOMFiles. An empty string counts as no
     * correction.
     */
    public void setNewAccessionNumber(String accession) {
         metaFixes.put("accession", accession);
    }
    
    public void setNewPatientId(String pid) {
         metaFixes.put("pid", pid);
    }
    
    public void setNewLastName(String lastName) {
         metaFixes.put("lname", lastName);
    }
    
    public void setNewFirstName(String firstName) {
         metaFixes.put("fname", firstName);
    }
    
    /**
     * Expects an ISO yyyy-MM-dd string, which fixDOB parses. A value that fails to parse is
     * logged, and the file keeps its own birth date.
     */
    public void setNewDOB(String jdbcDate) {
         metaFixes.put("dob", jdbcDate);
    }
    
    public void setNewGenderValue(String gender) {
         metaFixes.put("gender", gender);
    }
    
    public void setNewMiddleName(String middle) {
         metaFixes.put("mname", middle);
    }
    
    /**
     * Returns null when no correction was set, or after clearChanges.
     */
    public String getNewAccessionNumber() {
        return metaFixes.get("accession");
    }
    
    public String getNewPatientId() {
        return metaFixes.get("pid");
    }
    
    public String getNewLastName() {
        return metaFixes.get("lname");
    }
    
    public String getNewFirstName( ) {
        return metaFixes.get("fname");
    }
    
    public String getNewDOB() {
        return metaFixes.get("dob");
    }    
    
    public String getNewGenderValue() {
         return metaFixes.get("gender");
    }
    
     public String getNewMiddleName() {
         return metaFixes.get("mname");
    }
     
    public ErrorReport repairDICOMFiles() {  
        ErrorReport errorReport = new ErrorReport();
         // Starts from an empty fixup subdirectory so that it holds only this run's output.
         String fixDir  = GeneralUtils.normalizePath(theErrorDir.getPath(), "fixup");
         File fileFixDir = new File(fixDir);         
         if ( fileFixDir.exists() ) {
             GeneralUtils.deleteDir(fileFixDir);
         }
         fileFixDir.mkdirs();
         ArrayList<File> fixedDcmFiles = new ArrayList<>();
          
         for (File dcmFile: dcmFiles) {       
             FileImageInputStream fis= null;
             FileImageOutputStream fos = null;
             DicomReader reader = null;
             DicomWriter writer = null;
            try {      
                 // Needs a DICOM ImageIO plugin to be registered. The first reader for the format
                 // is taken and cast to DicomReader.
                 Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("dicom");
                 reader = (DicomReader) readers.next();
                 // Read warnings are only logged and do not end the repair of this file.
                 reader.addIIOReadWarningListener(new WarningListener());
                 fis = new FileImageInputStream(dcmFile);
                 reader.setInput(fis);
               
                 DicomMetadata dmd = reader.getDicomMetadata();
                 // Drops the elements DicomHelper judges unwritable before the corrected metadata
                 // is written back.
                 DicomHelper.removeUnwritableElements2(dmd.getDataSet(), logger, Error.class);      
                 
                 // Corrections are applied in place to the metadata just read. Accession, patient
                 // ID, birth date and sex get defaults when they are missing, but the name is
                 // written only when a name correction exists.
                 fixName(dmd);
                 fixAccession(dmd);
                 fixPatientID(dmd);
                 fixDOB(dmd);
                 fixGender(dmd);
                 
                 Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("dicom");
                 writer = (DicomWriter) writers.next();                 
                 writer.addIIOWriteWarningListener(new WarningListener());
                 // The repaired copy keeps the original file name inside fixup, and sendFixedFiles
                 // uses the same name for the forward copy.
                 String fName = dcmFile.getName();        
                 String newStrFile = GeneralUtils.normalizePath(fileFixDir.getPath(), fName);                              
                 File fixedFile = new File(newStrFile);
                 fos = new FileImageOutputStream (fixedFile);
                 writer.setOutput(fos);             
                 // Writes the edited metadata as the new file. No separate image is passed between
                 // prepareWriteSequence and endWriteSequence.
                 writer.prepareWriteSequence(dmd);                 
                 writer.endWriteSequence();
                 
                 fis.close();
                 fos.flush();
                 fos.close();                 
                 // Only files written without an exception are forwarded later.
                 fixedDcmFiles.add(fixedFile);                 
             }
             catch(IOException e) {
                // A failing file is recorded by name and the loop moves on. The message is
                // overwritten each time, so it holds the text of the last failure.
                errorReport.addFixErrors(dcmFile.getName());
                errorReport.setFixErrorMsg("Unable to repair DICOM file(s). EXCEPTION " + e.getMessage());
                logger.info("Exception repairing file " + dcmFile.getName() + " " + e.getMessage());
                // Streams are closed here rather than in finally because the success path has
                // already closed them.
                try {
                    if ( fis != null ) {
                        fis.close();
                    }
                }
                catch(IOException ignore) {}
                
                try {
                    if ( fos != null ) {
                        fos.flush();
                        fos.close();
                    }
                }
                catch(IOException ignore2) {}
               
             }
             finally {
                 // Reader and writer are disposed on both paths so their plugin resources are
                 // released.
                 if ( reader != null ) {
                     reader.dispose();
                 }
                 if ( writer != null ) {
                     writer.dispose();
                 }
             }
         }
         
         // send fixed files...
         String acc = metaFixes.get("accession");
         // Uses the corrected accession when one is set, otherwise the accession from the XML
         // error data.
         if ( GeneralUtils.nullOrEmpty(acc) ) {
             acc = getAccession();
         }
         String sFwdDir = GeneralUtils.normalizePath(forwardDir, acc);
         File fwdDir = new File(sFwdDir);
         // Any earlier contents of that forward directory are removed before the lock is taken.
         GeneralUtils.deleteDir(fwdDir);
         fwdDir.mkdirs();
        
         DirLock dirLock = new DirLock(logger);
         // If another task holds lock.lok here, nothing is copied and every repaired file is
         // reported as unsent.
         boolean hasLock = dirLock.tryLock(sFwdDir, "lock.lok"); // lock directory
         if ( hasLock) {
            sendFixedFiles(fwdDir, fixedDcmFiles, errorReport);       
            // remove the error directory once every file is repaired and sent
            if ( !errorReport.hasRepairErrors() && !errorReport.hasSendErrors() ) {
                // Deletes the whole error directory, fixup output included, so a later scan no
                // longer finds this error.
                GeneralUtils.deleteDir(theErrorDir);             
            }
            // Released only on this path, because the lock was not obtained otherwise.
            dirLock.release();
         }
         else {
            for (File dcmFixedFile : fixedDcmFiles) {
                errorReport.addFwdErrors(dcmFixedFile.getName());
            }
            errorReport.setSendErrorMsg("Unable to send fixed files to the forward directory. " + sFwdDir + " is locked by another task.");
         }
         
         return errorReport;
    }   
    
    /**
     * Package-private. It replaces any earlier error data, so when a directory has several XML
     * files the last one loaded wins.
     */
    void setXMLErrorFile(File errorFile)  throws IOException  {
         xmlErrorData = new ErrorData();
         xmlErrorData.load(errorFile.getAbsolutePath());      
    }
    
    void addDCMFiles(File dcmFile) {
        dcmFiles.add(dcmFile);
    }
    
    /**
     * Copies each repaired file into fwdDir under its own name. A failed copy is recorded, and the
     * remaining files are still copied.
     */
    void sendFixedFiles(File fwdDir, ArrayList<File> fixedDcmFiles, ErrorReport errorReport) {
        for (File dcmFixedFile : fixedDcmFiles) {
            String sFile = GeneralUtils.normalizePath(fwdDir.getPath(), dcmFixedFile.getName());
            File outFile = new File(sFile);
            try {
                GeneralUtils.copyFile(dcmFixedFile, outFile);
                logger.fine("REPAIRED SOP= " + outFile.getName()  +"  Stored to forward directory.");
            }
            catch(IOException ex) {
                errorReport.addFwdErrors(dcmFixedFile.getName());
                errorReport.setSendErrorMsg("Unable to send fixed files to the forward directory. EXCEPTION " + ex.getMessage());
                logger.info(" Unable to send fixed files to the forward directory " + ex.getMessage());
            }
        }
    }    
    
    /**
     * Edits the first patient name value as an array of components indexed last, first, middle.
     * When the file has no name, the components come from a PersonMoniker and are written only if
     * at least one correction applies.
     */
    private void fixName(DicomMetadata dmd) {         
        boolean namefix = false;
        PersonName personName = (PersonName) dmd.getDataSet().getObject(Tag.PatientName);
        String[] nm = null;
        if ( personName == null) {
             PersonMoniker pm = new PersonMoniker();
             pm.setPersonLastName("NoLastName");
             pm.setPersonFirstName("NoFirstName");
             pm.setPersonMiddleName("");
             nm = pm.getPersonName();
        }
        else {
             nm = personName.get(0);
        }
        
        // Each non-empty correction is trimmed and replaces one component. For example, lname "
        // Smith " sets index 0 to "Smith".
        String valueFix = metaFixes.get("lname");
        if (!GeneralUtils.nullOrEmpty(valueFix) ) {            
            nm[0] = valueFix.trim();  
            namefix = true;
        }
        valueFix = metaFixes.get("fname");
        if (!GeneralUtils.nullOrEmpty(valueFix)) {
            nm[1] = valueFix.trim();    
            namefix = true;
        }
        
        valueFix = metaFixes.get("mname");
        if (!GeneralUtils.nullOrEmpty(valueFix)) {
            nm[2] = valueFix.trim();    
            namefix = true;
        }
        
        // A new PersonName holding the edited components replaces the tag only when something
        // changed.
        if (namefix) {
            PersonName pn = new PersonName();
            pn.add(nm);
            dmd.getDataSet().set(Tag.PatientName, pn);
        }
              
    }
    
    /**
     * The user's accession wins. Otherwise an absent or empty accession is replaced by the current
     * time in milliseconds, trimmed to its last 15 digits when it has 16 or more.
     */
    private void fixAccession (DicomMetadata dmd) {
        String valueFix = metaFixes.get("accession");
        if (!GeneralUtils.nullOrEmpty(valueFix) ) {
             dmd.getDataSet().set(Tag.AccessionNumber, valueFix);
        }
        else { // get the value
            String accessionNumber = dmd.getDataSet().getString(Tag.AccessionNumber);
            if ( GeneralUtils.nullOrEmpty(accessionNumber)) {
                  accessionNumber = "00000";
                  String v = String.valueOf(System.currentTimeMillis()); 
                  // Example: a 13-digit millisecond count is used whole, while a 17-digit count
                  // would start at index 2 and keep 15 digits.
                  if (v.length() < 16) {
                       accessionNumber = v;
                  } 
                  else {
                     int startIndex = v.length() - 15;
                     accessionNumber = v.substring(startIndex);
                  }                     
            }
            // Writes the value back even when it was already present in the file.
            dmd.getDataSet().set(Tag.AccessionNumber, accessionNumber);
        }
    }
    
    private void fixPatientID(DicomMetadata dmd) {
         String valueFix = metaFixes.get("pid");
          if (!GeneralUtils.nullOrEmpty(valueFix)) {
               dmd.getDataSet().set(Tag.PatientID, valueFix);
          }
          else {
              String pid = dmd.getDataSet().getString(Tag.PatientID);
              // An absent or empty patient ID is set to the integer 0.
              if ( GeneralUtils.nullOrEmpty(pid)) {
                   dmd.getDataSet().set(Tag.PatientID, 0);
              }
          }
    }
    
    private void fixDOB(DicomMetadata dmd) {
         // Only DateTimeParseException is handled. On a bad corrected date nothing is written, and
         // the file keeps its own birth date.
         try {
             String valueFix = metaFixes.get("dob");
             if (!GeneralUtils.nullOrEmpty(valueFix) ) {                
                 LocalDate da = LocalDate.parse(valueFix, DateTimeFormatter.ISO_LOCAL_DATE);
                 dmd.getDataSet().set(Tag.PatientBirthDate, da);
             }
             else {
                 LocalDate da = dmd.getDataSet().getLocalDate(Tag.PatientBirthDate);
                 if (da == null) {
                      // A missing birth date is filled with a fixed date so that the written file
                      // carries one.
                      da = LocalDate.parse("1776-01-01", DateTimeFormatter.ISO_LOCAL_DATE);
                      dmd.getDataSet().set(Tag.PatientBirthDate, da);
                 }
             }
         }catch(DateTimeParseException e) {
             logger.info("Unable to parse the DOB yyyy-MM-dd is the format" + e.getMessage());
         }
    }
  
    /**
     * A user value is written as given, without checking it. A missing sex value is written as O.
     */
    private void fixGender(DicomMetadata dmd) {
        String valueFix = metaFixes.get("gender");
        if (!GeneralUtils.nullOrEmpty(valueFix)) {           
              dmd.getDataSet().set(Tag.PatientSex, valueFix);
        }
        else {
            String sex = dmd.getDataSet().getString(Tag.PatientSex);
            if (GeneralUtils.nullOrEmpty(sex)) {
                dmd.getDataSet().set(Tag.PatientSex, "O");
            }
        }
    }
    
    /**
     * Drops all pending corrections, so the next repair only fills in defaults.
     */
    public void clearChanges() {    
        metaFixes.clear();
    }
    
    public int dcmFileCount() { return dcmFiles.size(); }     

    @Override
    public String toString() {
         // Shows the accession from the XML data wrapped in HTML bold markup, for display
         // components that render HTML.
         return "<html><b>" + getAccession() +"</b></html>";
    }
    
}//end class
