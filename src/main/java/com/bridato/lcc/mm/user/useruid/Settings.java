/*
 * Declares an empty class with no fields or methods of its own.
 */
package com.bridato.lcc.mm.user.useruid;

public class Settings {
}
