/*
 * Declares an empty public class with no fields or methods.
 */
package com.altevik.tallyviewer;

public class TallyRequest {
}
