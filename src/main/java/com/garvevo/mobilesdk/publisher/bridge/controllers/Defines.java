/*
 * Declares only an empty nested Events class.
 */
package com.garvevo.mobilesdk.publisher.bridge.controllers;

public class Defines {
  
  public class Events {
  }
  
}
