/*
 * Plain holder for registration details sent by an RPC caller; Registration.register reads only
 * some of these fields.
 */
package com.lanraria.objectmodel.fenbeVio;

public class RegistrationInfo {
    public String city;
    public String country;
    public String displayName;
    public String houseNumber;
    public String notes;
    public String phone;
    public String postalCode;
    public String state;
    public String street1;
    public String street2;
}
