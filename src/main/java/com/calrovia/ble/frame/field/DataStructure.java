/*
 * Declares an empty interface, so implementing it adds no methods.
 */
package com.calrovia.ble.frame.field;

public interface DataStructure
{
}
