/*
 * Checked exception for SDK errors, created either with no detail or with a message.
 */
package com.belvovik.mobileads;

/**
 * Exception thrown by SDK library.
 */
@SuppressWarnings("serial")
public final class BelvovikException extends Exception
{
  public BelvovikException()
  {
    super();
  }

  public BelvovikException(final String message)
  {
    super(message);
  }
}
