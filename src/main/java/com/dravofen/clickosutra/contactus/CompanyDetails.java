/*
 * Carries one helpline as plain strings plus lists of phone numbers and email addresses. Every
 * field is set in the constructor, and only the favourite flag can change later, through
 * setIsFavorite.
 */
package com.dravofen.clickosutra.contactus;

import java.util.ArrayList;

/**
 * One helpline row as the database helpers and MyAdapter pass it around.
 */
public class CompanyDetails {
    private String companyID, name, region, companyCategory, serviceName, isFavorite;
    /**
     * The lists are stored as passed and the getters return those same objects, so changes made
     * through a getter reach this row. The loaders shown put exactly one entry in each list.
     */
    private ArrayList<String> phoneNumber, email;

    public CompanyDetails(String companyID, String name, String region, String companyCategory, String serviceName,
                          ArrayList<String> phoneNumber, ArrayList<String> email, String isFavorite) {
        this.companyID = companyID;
        this.name = name;
        this.region = region;
        this.companyCategory = companyCategory;
        this.serviceName = serviceName;
        this.phoneNumber = phoneNumber;
        this.email = email;
        // The flag is a string; the server loader stores R.string.ISFAVORITE_NO in it.
        this.isFavorite = isFavorite;
    }

    public String getCompanyID() {
        return companyID;
    }

    public String getName() {
        return name;
    }

    public String getRegion() {
        return region;
    }

    public String getCompanyCategory() {
        return companyCategory;
    }

    public String getServiceName() {
        return serviceName;
    }

    public ArrayList<String> getPhoneNumber() {
        return phoneNumber;
    }

    public ArrayList<String> getEmail() {
        return email;
    }

    public String getIsFavorite() {
        return isFavorite;
    }

    public void setIsFavorite(String isFavorite) {
        this.isFavorite = isFavorite;
    }
}
