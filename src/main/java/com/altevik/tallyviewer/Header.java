package com.altevik.tallyviewer;

import org.simpleframework.xml.Root;

/**
 * The HEADER of a reply; nothing in it is read, and strict=false skips its content.
 */
@Root(name = "HEADER", strict = false)
class Header {
}
