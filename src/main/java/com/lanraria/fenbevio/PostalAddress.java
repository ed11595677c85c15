package com.lanraria.fenbevio;

import strings.StringUtils;

public class PostalAddress {

    public String Country;

    public String State;

    public String PostalCode;

    public String City;

    public String Street;

    public String HouseNumber;

    /**
     * True only when every one of the six fields is empty according to StringUtils.isEmpty.
     */
    public boolean IsEmpty() {
        return StringUtils.isEmpty(Country) && StringUtils.isEmpty(State) && StringUtils.isEmpty(PostalCode) && StringUtils.isEmpty(City) && StringUtils.isEmpty(Street) && StringUtils.isEmpty(HouseNumber);
    }
}
