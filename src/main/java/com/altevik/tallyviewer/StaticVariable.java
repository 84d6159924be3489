/*
 * Simple XML mapping with no fields; non-strict mode matches the element and ignores all its
 * content.
 */
package com.altevik.tallyviewer;

import org.simpleframework.xml.Root;

@Root(strict = false)
class StaticVariable {
}
