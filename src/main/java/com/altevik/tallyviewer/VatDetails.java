/*
 * Simple XML mapping for a VATDETAILS.LIST element that keeps only its optional RATEOFVAT text;
 * strict = false lets other children pass.
 */
package com.altevik.tallyviewer;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "VATDETAILS.LIST", strict = false)
class VatDetails {
	@Element(name = "RATEOFVAT", required = false)
	private String rateOfvat;

	public String getRateOfVat() {
		return rateOfvat;
	}

	public void setRateOfVat(String rateOfvat) {
		this.rateOfvat = rateOfvat;
	}
}
