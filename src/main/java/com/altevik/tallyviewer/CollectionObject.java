/*
 * Maps a generic OBJECT element of a collection export and keeps whichever of tax rate, tax type,
 * parent, first name, name and reserved name the response carries. strict = false lets any other
 * children pass, and absent ones stay null.
 */
package com.altevik.tallyviewer;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "OBJECT", strict = false)
class CollectionObject {

	/**
	 * RATEOFTAXCALCULATION is read into an EmptyStringNotNull object rather than a String, so its
	 * getter returns that wrapper and not text.
	 */
	@Element(name = "RATEOFTAXCALCULATION", required = false)
    private EmptyStringNotNull rateOfTax;

    @Element(name = "TAXTYPE", required = false)
    private String taxType;

    public String getTaxType() {
        return taxType;
    }

    public void setTaxType(String taxType) {
        this.taxType = taxType;
    }

    public EmptyStringNotNull getRateOfTax() {
        return rateOfTax;
    }

    public void setRateOfTax(EmptyStringNotNull rateOfTax) {

        this.rateOfTax = rateOfTax;
    }
    @Element(name = "PARENT", required = false)
    private String parent;

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    @Element(name = "FIRSTNAME", required = false)
    private String firstName;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    @Attribute(name = "NAME", required = false)
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The NAME child element goes to a field apart from the NAME attribute, so one OBJECT may
     * carry both, and only the attribute value has accessors.
     */
    @Element(name = "NAME", required = false)
    private String named;

    @Element(name = "RESERVENAME", required = false)
    private String reserveName;

    public String getReserveName() {
        return reserveName;
    }

    public void setReserveName(String reserveName) {
        this.reserveName = reserveName;
    }
}
