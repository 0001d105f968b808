/*
 * Serializable organization record: location parts from country down to address, a level, icon
 * name and path, description and name.
 */
package com.privizo.model;

import java.io.Serializable;

public class Organization implements Serializable {
    public  Long   id;
    public  String country;
    public  String province;
    public  String city;
    public  String district;
    public  String address;
    public  String level;
    public  String iconName;
    public  String iconPath;
    public  String description;
    public  String name;
}
