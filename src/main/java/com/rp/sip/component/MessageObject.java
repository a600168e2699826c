/*
 * Declares an empty class with no fields, constructors or methods.
 */
package com.rp.sip.component;

public class MessageObject {
}
