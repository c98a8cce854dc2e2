/*
 * Defines the reading and writing of an error record's text fields, with one getter and setter
 * pair per field. It also loads and saves the whole record by file path. ErrorData implements it
 * using Properties XML.
 */
package com.brirotro.imagegateway.ui.handle.errors;

import java.io.IOException;

/**
 * This is interface to the xml file in the error directory.  
 */
public interface IErrors {   
    public String getErrorMessage();      
    public String getLastName();    
    public String getFirstName();   
    public String getMiddleName();    
    public String getDOB();    
    public String getPatientID();     
    public String getAccessionNumber();
    public String getGender();
    
    public void setErrorMessage(String message);      
    public void setLastName(String lastName);   
    public void setFirstName(String firstName);  
    public void setMiddleName(String middleName);
    public void setDOB(String dob);     
    public void setPatientID(String patientid);       
    public void setAccessionNumber(String accessionNum);    
    public void setGender(String gender);
    /**
     * load and save report file failures as IOException.
     */
    public void load(String filePath) throws IOException;
    public void save(String filePath, String comment) throws IOException;
}
