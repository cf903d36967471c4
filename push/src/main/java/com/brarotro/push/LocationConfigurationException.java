package com.brarotro.push;

/**
 * Thrown when the application's AndroidManifest.xml lacks a permission, service or receiver that
 * the location features need. The message names what to add.
 */
public class LocationConfigurationException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public LocationConfigurationException(String message) {
    super(message);
  }
}
