/*
 * Stand-in for com.transfer.mm2.StoreDicomV2Request of the MediMatrix client library
 * (not served by any registry): one DICOM image with its patient and study data.
 */
package com.transfer.mm2;

import java.io.Serializable;
import java.util.Hashtable;

public class StoreDicomV2Request implements Serializable {

    private static final long serialVersionUID = 1L;

    private String patientID;
    private PersonMoniker patientName = new PersonMoniker();
    private String accessionNumber;
    private String studyID;
    private String patientDOB;
    private byte[] dicomImageData;
    private String message;
    private final Hashtable<Object, Object> extraInfo = new Hashtable<>();

    public String getPatientID() {
        return this.patientID;
    }

    public void setPatientID(String patientID) {
        this.patientID = patientID;
    }

    public PersonMoniker getPatientName() {
        return this.patientName;
    }

    public void setPatientName(PersonMoniker patientName) {
        this.patientName = patientName;
    }

    public String getAccessionNumber() {
        return this.accessionNumber;
    }

    public void setAccessionNumber(String accessionNumber) {
        this.accessionNumber = accessionNumber;
    }

    public String getStudyID() {
        return this.studyID;
    }

    public void setStudyID(String studyID) {
        this.studyID = studyID;
    }

    public String getPatientDOB() {
        return this.patientDOB;
    }

    public void setPatientDOB(String patientDOB) {
        this.patientDOB = patientDOB;
    }

    public byte[] getDicomImageData() {
        return this.dicomImageData;
    }

    public void setDicomImageData(byte[] dicomImageData) {
        this.dicomImageData = dicomImageData;
    }

    public String getMessage() {
        return this.message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void addExtraInfo(Object key, Object value) {
        this.extraInfo.put(key, value);
    }

    public Hashtable<Object, Object> getExtraInfo() {
        return this.extraInfo;
    }
}
