/*
 * Declares an empty abstract base type with no fields or methods.
 */
package com.telmeno.naologger.views;

public abstract class BaseShapeB {
}
