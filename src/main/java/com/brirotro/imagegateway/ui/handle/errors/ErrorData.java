/*
 * Stores the fields of an error record in a java.util.Properties table and reads or writes that
 * table in the Properties XML format. Each getter returns the text under one fixed key, or null
 * when the loaded file lacks that key.
 */
package com.brirotro.imagegateway.ui.handle.errors;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * This class accesses the XML error data file.
 * @see IErrors
 */
public class ErrorData implements IErrors  {
    /**
     * Keys used in the XML file. Error uses the same strings for its correction map.
     */
    public static final   String KEY_ERROR_MESSAGE = "emessage";
    public static final   String KEY_LAST_NAME = "lname";
    public static final   String KEY_FIRST_NAME = "fname";
    public static final   String KEY_MIDDLE_NAME = "mname";
    public static final   String KEY_DOB = "dob";
    public static final   String KEY_PATIENTID = "pid";
    public static final   String KEY_ACCESSION = "accession";
    public static final   String KEY_GENDER = "gender";
    
    /**
     * Holds all values. It is empty until load or a setter fills it.
     */
    private Properties pf = null;
    
    public  ErrorData(){ 
        pf = new Properties();
    }
        
    @Override
    public String getErrorMessage() {
        return pf.getProperty(KEY_ERROR_MESSAGE); 
    }
    
     
    @Override
    public String getLastName()
    {
        return pf.getProperty(KEY_LAST_NAME); 
    }
    
    @Override
    public String getFirstName()
    {
        return pf.getProperty(KEY_FIRST_NAME);    
    } 
    @Override
    public String getMiddleName()
    {
        return pf.getProperty(KEY_MIDDLE_NAME);    
    } 
    
    @Override
    public String getDOB()
    {
        return pf.getProperty(KEY_DOB);    
    } 
    
    @Override
    public String getPatientID()
    {
        return pf.getProperty(KEY_PATIENTID); 
    }
    
    @Override
    public String getAccessionNumber() {
        return pf.getProperty(KEY_ACCESSION); 
    }
    
    @Override
    public String getGender() {
        return pf.getProperty(KEY_GENDER); 
        
    }
    
    
    @Override
    public void setErrorMessage(String message) {
         // Properties rejects a null value with NullPointerException, so each setter needs a
         // non-null argument.
         pf.setProperty(KEY_ERROR_MESSAGE, message); 
    }
    
    @Override
    public void setLastName(String lastName)
    {
        pf.setProperty(KEY_LAST_NAME, lastName); 
    }
    
    @Override
    public void setFirstName(String firstName)
    {
        pf.setProperty(KEY_FIRST_NAME, firstName);    
    } 
    @Override
    public void setMiddleName(String middleName)
    {
        pf.setProperty(KEY_MIDDLE_NAME, middleName); 
    } 
      
    @Override
    public void setDOB(String dob)
    {
        pf.setProperty(KEY_DOB, dob);
    } 
    
    @Override
    public void setPatientID(String patientid)
    {
        pf.setProperty(KEY_PATIENTID, patientid);
    }
    
    @Override
    public void setAccessionNumber(String accessionNum) {
        pf.setProperty(KEY_ACCESSION, accessionNum);
    }
    
    @Override
    public void load(String filePath) throws IOException {
        File f = new File(filePath); 
        try (FileInputStream fis =  new FileInputStream(f)) { 
            pf.loadFromXML(fis);
        }
    }
    
    @Override
    public void save(String filePath, String comment) throws IOException {
        File f = new File(filePath); 
        FileOutputStream fos =  new FileOutputStream(f); 
        pf.storeToXML(fos, comment);
        fos.flush();
        fos.close();
    }
    
    @Override
    public void setGender(String gender) {
        pf.setProperty(KEY_GENDER, gender); 
    }
 
    
}
