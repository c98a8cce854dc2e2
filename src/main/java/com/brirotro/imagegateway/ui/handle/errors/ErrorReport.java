/*
 * Collects the outcome of one repair: the names of files that could not be repaired, the names of
 * files that could not be forwarded, and one message for each kind. Error fills it through the
 * package-private add and set methods, and callers read it afterwards.
 */
package com.brirotro.imagegateway.ui.handle.errors;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * This class is used to report errors when something goes wrong in the repair stage.
 */

public class ErrorReport {
    private ArrayList<String> lstUnFixedFiles;
    private ArrayList<String> lstUnSentFiles;   
    private String sendErrorMsg;
    private String fixErrorMsg;
    public ErrorReport(){
         lstUnFixedFiles = new ArrayList<>();
         lstUnSentFiles = new ArrayList<>();
         // Messages start empty, so they read as empty strings when nothing failed.
         sendErrorMsg="";
         fixErrorMsg="";
    }   
   
    /**
     * True as soon as one file name has been recorded. A message on its own does not count.
     */
    public boolean hasRepairErrors() {
        boolean hasErrors = false;
        if  ( !lstUnFixedFiles.isEmpty()) {
             hasErrors = true;
        }
        return hasErrors;
    }
    
    public String getRepairErrorMsg() {
        return fixErrorMsg;
    }    
    
    public boolean  hasSendErrors() {
        boolean hasErrors = false;
        if  ( !lstUnSentFiles.isEmpty()) {
             hasErrors = true;
        }
        return hasErrors;
    }
    
    public String getSendErrorMsg() {
        return sendErrorMsg;
    }
   
    public Iterator<String> getFileRepairErrors() {
        return lstUnFixedFiles.iterator() ;
    }
    
    public Iterator<String> getFileSendErrors() {
        return lstUnSentFiles.iterator() ;
    }
    
    void addFixErrors(String fname) {
         lstUnFixedFiles.add(fname);
    }
    
    void addFwdErrors(String fname) {
         lstUnSentFiles.add(fname);
    }
    
    /**
     * Overwrites the previous value, so only the latest message is kept.
     */
    void setFixErrorMsg(String msg) {
        fixErrorMsg = msg;
    }
    
    void setSendErrorMsg(String msg) {
        this.sendErrorMsg = msg;
    }
}
