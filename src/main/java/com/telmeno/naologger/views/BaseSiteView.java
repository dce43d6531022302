/*
 * Abstract base type that declares no members, fields or methods of its own.
 */
package com.telmeno.naologger.views;

public abstract class BaseSiteView {
}
