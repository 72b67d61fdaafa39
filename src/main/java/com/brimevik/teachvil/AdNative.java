/*
 * Empty public class with no fields, constructors or methods of its own.
 */
package com.brimevik.teachvil;

public class AdNative {
}
