package com.brarotro.push;

/**
 * Thrown when the application's AndroidManifest.xml lacks a permission, service or receiver that
 * the push features need. The message names what to add.
 */
public class PushConfigurationException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public PushConfigurationException(String message) {
    super(message);
  }
}
