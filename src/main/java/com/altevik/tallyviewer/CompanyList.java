/*
 * Maps a COMPANY.LIST element whose REMOTECOMPANY children sit inline and are collected into one
 * list, which stays null when no such child appears.
 */
package com.altevik.tallyviewer;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "COMPANY.LIST", strict = false)
class CompanyList {
    @ElementList( inline = true, name = "REMOTECOMPANY", required = false)
    private List<RemoteCompany> remoteCompany;

    public List<RemoteCompany> getRemoteCompany() {
        return remoteCompany;
    }

    public void setRemoteCompany(List<RemoteCompany> remoteCompany) {
        this.remoteCompany = remoteCompany;
    }
}
