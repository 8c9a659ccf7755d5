/*
 * Holds one promotion location as plain fields, each with a getter and setter and with no checks
 * or conversion; PromotionModel collects these through addLocation. Fields that are never set keep
 * Java defaults: 0 for the ids, null for the texts and 0.0 for lat and lng.
 */
package com.lanbetra.synerise.DataFunction.models;

/**
 * A location where a promotion runs.
 */
public class LocationModel {

    private int id;
    /**
     * Id of a promotion; nothing here checks that it matches the PromotionModel whose list holds
     * this location.
     */
    private int promotionId;
    private String name;
    private String address;
    private String city;
    private String state;
    private String postalCode;
    private String email;
    private String website;
    /**
     * lat and lng are stored as given with no range check, and until set both are 0.0, which the
     * class can't tell apart from a set 0.0.
     */
    private double lat;
    private double lng;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPromotionId() {
        return promotionId;
    }

    public void setPromotionId(int promotionId) {
        this.promotionId = promotionId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }
}
