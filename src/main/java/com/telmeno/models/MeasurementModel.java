/*
 * Empty abstract base type; it declares no fields or methods.
 */
package com.telmeno.models;

public abstract class MeasurementModel {


}
