package com.belvovik.mobileads;

/**
 * Exception thrown by SDK library.
 */
@SuppressWarnings("serial")
public final class BelvovikException extends Exception
{
}
