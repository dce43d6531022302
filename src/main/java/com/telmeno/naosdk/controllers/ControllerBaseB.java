/*
 * Declares an empty abstract base class with no fields or methods.
 */
package com.telmeno.naosdk.controllers;

public abstract class ControllerBaseB {
}
