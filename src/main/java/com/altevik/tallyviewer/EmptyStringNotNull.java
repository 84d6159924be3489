/*
 * Wraps the text content of one XML element in the text field; @Convert names
 * SimpleXMLStringConverter as the converter for this type.
 */
package com.altevik.tallyviewer;

import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;
import org.simpleframework.xml.convert.Convert;

@Root(strict = false)
@Convert(SimpleXMLStringConverter.class)
class EmptyStringNotNull {
    @Text
    String text;

    public EmptyStringNotNull() {
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
