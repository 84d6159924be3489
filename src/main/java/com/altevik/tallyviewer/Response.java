/*
 * Maps a RESPONSE XML element to a plain object through Simple XML annotations, holding the text
 * of five child elements: LINEERROR, CREATED, ALTERED, ERRORS and CANCELLED. Because strict is
 * false and no element is required, unknown children are skipped and absent ones leave their field
 * null.
 */
package com.altevik.tallyviewer;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "RESPONSE", strict = false)
class Response {

    public String getLineError() {
        return lineError;
    }

    public void setLineError(String lineError) {
        this.lineError = lineError;
    }

    /**
     * A reply without LINEERROR leaves this null rather than an empty string.
     */
    @Element(name = "LINEERROR", required = false)
    private String lineError;

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    @Element(name = "CREATED", required = false)
    private String created;


    public String getAltered() {
        return altered;
    }

    public void setAltered(String altered) {
        this.altered = altered;
    }

    @Element(name = "ALTERED", required = false)
    private String altered;


    public String getErrors() {
        return errors;
    }

    public void setErrors(String errors) {
        this.errors = errors;
    }


    @Element(name = "ERRORS", required = false)
    private String errors;

    public String getCancelled() {
        return cancelled;
    }

    public void setCancelled(String cancelled) {
        this.cancelled = cancelled;
    }

    @Element(name = "CANCELLED", required = false)
    private String cancelled;
}
