/*
 * Empty abstract class with no members; it cannot be instantiated directly.
 */
package com.telmeno.helpers.UI;

public abstract class ContentMarker {
}
