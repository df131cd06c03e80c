/*
 * Empty interface declaring no parse methods or constants for implementers.
 */
package com.garvevo.mobilesdk.publisher.vast.parsing;

public interface Parser {

}
