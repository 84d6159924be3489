/*
 * Maps an XML element for Simple XML and reads none of its content.
 */
package com.altevik.tallyviewer;

import org.simpleframework.xml.Root;

@Root(strict = false)
class Desc {
}
