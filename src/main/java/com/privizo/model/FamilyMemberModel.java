/*
 * Serializable family member entry. selected is a primitive boolean that defaults to false, while
 * id is a Long that may be null.
 */
package com.privizo.model;

import java.io.Serializable;

public class FamilyMemberModel implements Serializable {
    public  Long   	id;
    public  String 	lastName;
    public  String 	firstName;
    public  String 	callName;
    public  String 	imagepath;
    public  String 	phone;
    public  boolean selected;
}
