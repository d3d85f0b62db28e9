package com.branerio.httpClient.util;

import java.util.Locale;

/**
 * Map key for a string compared without regard to case, while the original spelling is kept.
 * A null string is allowed (HttpURLConnection reports the status line under a null header name)
 * and equals only another null key.
 */
public final class CaseInsensitiveStrKey
{
  public CaseInsensitiveStrKey(String key)
  {
    this.key = key;
    // Locale.ROOT keeps the folding independent of the default locale (e.g. the Turkish dotless i).
    this.folded = key == null ? null : key.toLowerCase(Locale.ROOT);
  }

  /**
   * The string as it was given, in its original case; may be null.
   */
  public String getKey()
  {
    return key;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    if (!(o instanceof CaseInsensitiveStrKey))
    {
      return false;
    }
    String other = ((CaseInsensitiveStrKey) o).folded;
    return folded == null ? other == null : folded.equals(other);
  }

  @Override
  public int hashCode()
  {
    return folded == null ? 0 : folded.hashCode();
  }

  @Override
  public String toString()
  {
    return String.valueOf(key);
  }

  private final String key;
  private final String folded;
}
