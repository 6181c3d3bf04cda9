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

    public String getProjectName() {
        return projectName;
    }

    public String getMelneTixName() {
        return melneTixName;
    }

    public String getMelneTixEdition() {
        return melneTixEdition;
    }

    public String getMelneTixVersion() {
        return melneTixVersion;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getMaxNumber() {
        return maxNumber;
    }
}
