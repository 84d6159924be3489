package com.altevik.tallyviewer;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="REMOTECOMPANY", strict=false)
class RemoteCompany{
	@Element(name="TRBURL", required=false)
	private String trbUrl;
	@Element(name="COMPANYCONNECTNAME", required=false)
	private String companyConnectedName;
	@Element(name="ACCOUNTINTERNALID", required=false)
	private String accountInternalId;
	/**
	 * @return the companyConnectedName
	 */
	public String getCompanyConnectedName() {
		return companyConnectedName;
	}
	/**
	 * @param companyConnectedName the companyConnectedName to set
	 */
	public void setCompanyConnectedName(String companyConnectedName) {
		this.companyConnectedName = companyConnectedName;
	}
	/**
	 * @return the trbUrl
	 */
	public String getTrbUrl() {
		return trbUrl;
	}
	/**
	 * @param trbUrl the trbUrl to set
	 */
	public void setTrbUrl(String trbUrl) {
		this.trbUrl = trbUrl;
	}
	/**
	 * @return the accountInternalId
	 */
	public String getAccountInternalId() {
		return accountInternalId;
	}
	/**
	 * @param accountInternalId the accountInternalId to set
	 */
	public void setAccountInternalId(String accountInternalId) {
		this.accountInternalId = accountInternalId;
	}
}
