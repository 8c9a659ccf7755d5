/*
 * Holds a promotion's fields and the locations added to it, and turns the end text into a
 * countdown label. Start and end stay as strings. Only getTimeToEndText parses end, and each call
 * measures against the current clock in the device's default time zone.
 */
package com.lanbetra.synerise.DataFunction.models;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * A promotion with its value, code, dates ("yyyy-MM-dd HH:mm:ss") and locations.
 */
public class PromotionModel {

    private int id;
    private String name;
    private String description;
    private String start;
    private String end;
    private String imagePath;
    private String discountCode;
    private int value;
    private String valueUnit;
    /**
     * Starts empty and only grows: addLocation appends, and getAllLocations returns this same
     * list, so changes callers make to it show in the model.
     */
    private ArrayList<LocationModel> locations = new ArrayList<LocationModel>();

    public void addLocation(LocationModel location) {
        locations.add(location);
    }

    public ArrayList<LocationModel> getAllLocations() {
        return locations;
    }

    /**
     * The time left until the end, in days, hours or minutes, or that the promotion has ended; ""
     * when the end date can't be read.
     */
    public String getTimeToEndText() {
        Date endDate;
        try {
            // A new format is built on each call; DateFormat.parse reads a leading date and may
            // ignore trailing text.
            endDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(end);
        } catch (ParseException e) {
            return "";
        }
        // Milliseconds become whole minutes truncated toward zero, so an end passed less than a
        // minute ago still gives 0 here and reads as 0 minutes left.
        long minutes = (endDate.getTime() - new Date().getTime()) / 60000;
        if (minutes < 0) {
            return "Promocja zakończona";
        }
        // 1440 minutes make a day: 3060 minutes left gives 3060 / 1440 = 2 days, with the
        // remainder dropped. Below a day, 150 minutes gives 150 / 60 = 2 hours.
        if (minutes >= 1440) {
            return "Do końca: " + minutes / 1440 + " dni";
        }
        if (minutes >= 60) {
            return "Do końca: " + minutes / 60 + " godz.";
        }
        return "Do końca: " + minutes + " min";
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public String getEnd() {
        return end;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getDiscountCode() {
        return discountCode;
    }

    public void setDiscountCode(String discountCode) {
        this.discountCode = discountCode;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public String getValueUnit() {
        return valueUnit;
    }

    public void setValueUnit(String valueUnit) {
        this.valueUnit = valueUnit;
    }
}
