/*
 * Declares an empty class with no fields or methods of its own.
 */
package com.bridato.lcc.mm.user.useruid.devices.deviceuid.settings;

public class Type {
}
