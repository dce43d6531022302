/*
 * Empty abstract class with no fields or methods; defines no behavior.
 */
package com.telmeno.sensors;

public abstract class SensorMarkerA {
}
