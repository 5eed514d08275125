/*
 * Immutable holder for one souvenir idea's display strings, built by the search screen from one
 * API entry and read by the detail screen. It is Serializable so it can travel whole in an Intent
 * extra, and all its fields are Strings.
 */
package com.talrivel.beans;

import java.io.Serializable;

/**
 * One souvenir idea from the souvenir-ideas API; passed whole to the detail screen.
 */
public class SouvinerIdeas implements Serializable {

    /**
     * Holds only the first picture URL of the entry's img array.
     */
    private final String img;
    private final String name;
    private final String price;
    private final String address;
    private final String country;
    private final String city;
    private final String desc;

    public SouvinerIdeas(String img, String name, String price, String address, String country, String city, String desc) {
        this.img = img;
        this.name = name;
        this.price = price;
        this.address = address;
        this.country = country;
        this.city = city;
        this.desc = desc;
    }

    public String getImg() {
        return img;
    }

    public String getName() {
        return name;
    }

    public String getPrice() {
        return price;
    }

    public String getAddress() {
        return address;
    }

    public String getCountry() {
        return country;
    }

    public String getCity() {
        return city;
    }

    public String getDesc() {
        return desc;
    }
}
