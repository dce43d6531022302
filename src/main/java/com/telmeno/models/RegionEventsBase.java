/*
 * Declares an empty abstract base type with no fields or methods.
 */
package com.telmeno.models;

public abstract class RegionEventsBase {
}
