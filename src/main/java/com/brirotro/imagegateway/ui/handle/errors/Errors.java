/*
 * Finds the error directories under the configured errors location and keeps one Error per
 * directory, keyed by the trimmed directory name. scanForErrors skips any directory whose
 * same-named forward directory already holds files. It loads the XML file as error data and every
 * other file as DICOM, and it deletes directories that have no XML. Callers then read, remove or
 * clear the map, and removeError also deletes the matching directory on disk.
 */
package com.brirotro.imagegateway.ui.handle.errors;

import com.brirotro.imagegateway.common.Defines;
import com.brirotro.imagegateway.ui.managers.PropertyManager;
import com.brirotro.logging.Logger;
import com.brirotro.util.GeneralUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * This  is the main class for the errors in the errors folder.
 */
public class Errors {
    private final HashMap<String, Error> errorMap;
    /**
     * Initialized at declaration so the constructor can read the logger from it before the
     * reassignment.
     */
    private PropertyManager instance = PropertyManager.getInstance();  
    private final String errorLocation;
    private final String forwardDir;
    private final Logger logger;
    public Errors() {
        logger =  instance.getUILogger(); 
        errorMap = new HashMap<>();
        instance = PropertyManager.getInstance();
        // Both roots are resolved once, from properties relative to the application data location.
        errorLocation = GeneralUtils.normalizePath(instance.getAppDataLocation(), instance.getProperty("img.server.fwd.errors.dir"));     
        forwardDir =  GeneralUtils.normalizePath(instance.getAppDataLocation(), instance.getProperty("img.server.fwd.dir"));
     }
    
    public Iterator<Error> getAllErrors() {
         return errorMap.values().iterator();
    }
    
    /**
     * Returns a new list, so changes to it do not touch the map. The order follows the HashMap and
     * is unspecified.
     */
    public ArrayList<Error> getArrayListErrors() {
        ArrayList<Error> ar = new ArrayList<>();
        Iterator<Error> it = errorMap.values().iterator();
         while ( it.hasNext()) {
                Error error = it.next();
                ar.add(error);
         }
         return ar;
    }
    
    public boolean hasErrors() {
        if (  !errorMap.isEmpty() ) return true;
        return false; 
    }
    
    public Error getError(String key) {
        return errorMap.get(key);
    }

    /**
     * Deletes the directory named by key under the errors location, so key must be the directory
     * name that scanForErrors used.
     */
    public void removeError(String key) {
        errorMap.remove(key);
        
         // remove the error directory too
        String dir = GeneralUtils.normalizePath(errorLocation, key);           
        File errorDir = new File(dir);
        GeneralUtils.deleteDir(errorDir );
        logger.info("Removeing error directory " + errorDir.getPath() +" without reprocessing.");
    }
    
    public void clearErrors() {
        errorMap.clear();
    }
    
    /**
     * Entries from earlier scans remain, and entries with the same name are replaced. Call
     * clearErrors first to get a fresh list.
     */
    public void scanForErrors() throws IOException {      
        
        List<File> errorDirs = Defines.findOnlyDirs(errorLocation);
        for (File errorDir : errorDirs) { // find all the directories only in this.  each directory is related to an accession number
            String fwdPath = GeneralUtils.normalizePath(forwardDir, errorDir.getName());                   
            boolean fwdIsEmpty = checkForwardDir(fwdPath);                
            if (fwdIsEmpty){ // if theres already data in the fwds dir for that accession we do not need to add it
                Error errorObj = new Error(errorDir);
                List<File> dcmFiles = Defines.findOnlyFiles(errorDir.getPath(),".lok");
                boolean hasXML = false;
                for (File dcmFile: dcmFiles) {
                    // A name ending in .xml marks the error data file, and every other listed file
                    // is treated as DICOM.
                    if ( dcmFile.isFile() && dcmFile.getName().endsWith(".xml") ) {
                        hasXML = true;
                        errorObj.setXMLErrorFile(dcmFile);
                    }
                    else {
                        errorObj.addDCMFiles(dcmFile);
                    }
                    // put runs once per file but always with the same key and object, so the map
                    // gets one entry. A directory with no files is never added.
                    errorMap.put(errorDir.getName().trim(), errorObj);
                }//end dcmFiles
                
                // This also catches empty directories, which are deleted as well.
                if  ( !hasXML ) {
                    logger.info(errorDir.getName() + " does not have any XML data information.  Removing error directory");
                    errorMap.remove(errorDir.getName().trim()); 
                    GeneralUtils.deleteDir(errorDir);
                }
                
             }//end if empty test
        } // end error dirs
        
    }//end scan method
    
    /**
     * Returns true when the directory is missing or when findOnlyFiles lists nothing for it.
     */
    private boolean checkForwardDir(String fwdPath) {
        File fwdDir = new File(fwdPath);
        boolean isEmpty= true;
        if ( fwdDir.exists() ) {
           List<File> dcmFiles = Defines.findOnlyFiles(fwdPath,".lok");
           if ( dcmFiles.size() > 0) {
                isEmpty= false;
           }  
       }
        return isEmpty;
    }
    
}
