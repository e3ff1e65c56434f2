package com.pelronor.hybird.md.engine.entity;

/**
 * The parts of an address that getAddress returns to the page.
 */
public class AddressComponent {
    public String country;
    public String province;
    public String city;
    public String district;
    public String street;
}
