/*
 * Stand-in for the licence SDK's licence bean: the licence facts the monitor reads. The licence stand-in never issues one.
 */
package com.melnetix.commons.license.bean;

public class TongTechLicense {

    private String customerName;
    private String projectName;
    private String melneTixName;
    private String melneTixEdition;
    private String melneTixVersion;
    private String endDate;
    private String maxNumber;

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getMelneTixName() {
        return melneTixName;
    }

    public void setMelneTixName(String melneTixName) {
        this.melneTixName = melneTixName;
    }

    public String getMelneTixEdition() {
        return melneTixEdition;
    }

    public void setMelneTixEdition(String melneTixEdition) {
        this.melneTixEdition = melneTixEdition;
    }

    public String getMelneTixVersion() {
        return melneTixVersion;
    }

    public void setMelneTixVersion(String melneTixVersion) {
        this.melneTixVersion = melneTixVersion;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getMaxNumber() {
        return maxNumber;
    }

    public void setMaxNumber(String maxNumber) {
        this.maxNumber = maxNumber;
    }
}
