package com.sun.javacard.converter;

// An applet entry: its class name and AID.
public final class SourceEntry {
  /**
   * A simple name is qualified with the package by the Converter constructor.
   */
  public String path; // applet class name
  public byte[] aid;
}
