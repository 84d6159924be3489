/*
 * A Simple XML converter for EmptyStringNotNull. Reading copies a node's text into a new value and
 * puts "---" there when the node yields null, so readers never get a null text. Writing puts the
 * value's text back on the node.
 */
package com.altevik.tallyviewer;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

class SimpleXMLStringConverter implements Converter<EmptyStringNotNull> {

    @Override
    public EmptyStringNotNull read(InputNode node) throws Exception
    {
        EmptyStringNotNull value = new EmptyStringNotNull();

        value.text = node.getValue();
        if(value.text == null)
        value.text = "---";

        return value;
    }

    @Override
    public void write(OutputNode node, EmptyStringNotNull value) throws Exception
    {
        node.setValue(value.getText());
    }
}
