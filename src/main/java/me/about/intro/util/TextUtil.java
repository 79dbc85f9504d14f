/*
 * Checks whether the last character of a string is a letter or digit; an empty string gives false.
 */
package me.about.intro.util;

public class TextUtil
{
  public static boolean endsWithAlphaNumeric(String string)
  {
    boolean ends = false;

    if(string.length() != 0)
    {
      char c = string.charAt(string.length() - 1);
      if(Character.isLetter(c) || Character.isDigit(c))
        ends = true;
    }

    return ends;
  }
}
