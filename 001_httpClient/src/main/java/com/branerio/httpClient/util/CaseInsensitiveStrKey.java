package com.branerio.httpClient.util;

import java.util.Locale;
import java.util.Objects;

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
    // Only the folded form is compared, so "Content-Type" and "content-type" are equal, and two
    // null keys are equal.
    return o instanceof CaseInsensitiveStrKey && Objects.equals(folded, ((CaseInsensitiveStrKey) o).folded);
  }

  @Override
  public int hashCode()
  {
    // Hashes the folded form to agree with equals; a null key hashes to 0.
    return Objects.hashCode(folded);
  }

  private final String key;
  private final String folded;
}
