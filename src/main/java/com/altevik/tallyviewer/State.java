/*
 * Maps a STATE element, keeping only its NAME attribute, which is null when absent.
 */
package com.altevik.tallyviewer;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "STATE", strict = false)
class State {

    @Attribute(name = "NAME", required = false)
    private String name;

    public String getName() {
        return name;
    }
}
