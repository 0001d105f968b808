/*
 * Serializable minimal user entry holding a Long id and first and last names.
 */
package com.privizo.model;

import java.io.Serializable;

public class OrganizationUser implements Serializable {
    public  Long id;
    public  String lastName;
    public  String firstName;
}
