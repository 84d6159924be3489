/*
 * Maps a NAME.LIST element, collecting the text of each repeated NAME child.
 */
package com.altevik.tallyviewer;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

@Root(name = "NAME.LIST", strict = false)
class NameList {

    @ElementList(entry = "NAME", inline = true, required = false)
    private List<String> names;
}
