package com.altevik.tallyviewer;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Unknown child elements are ignored, and every field is optional, so a tag missing from the reply
 * leaves its field null. All values are kept as the raw text sent, with no numeric parsing.
 */
@Root(name = "RESPONSE", strict = false)
class Response {

    public String getLine_error() {
        return line_error;
    }

    public void setLine_error(String line_error) {
        this.line_error = line_error;
    }

    @Element(name = "LINEERROR", required = false)
    private String line_error;

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    @Element(name = "CREATED", required = false)
    private String created;


    public String getAlterted() {
        return alterted;
    }

    public void setAlterted(String alterted) {
        this.alterted = alterted;
    }

    /**
     * Bound to the ALTERED element; the accessor names follow the field name as spelled.
     */
    @Element(name = "ALTERED", required = false)
    private String alterted;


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
