/*
 * Pairs its single provider constant with a fixed string identifier returned by getIdentifier.
 */
package com.norteno.perch.util;

public enum SocialProvider {
  GOOGLE_PLUS("google-plus"),;

  private final String identifier;
  SocialProvider(String identifier) {
    this.identifier = identifier;
  }

  public String getIdentifier() {
    return identifier;
  }
}
