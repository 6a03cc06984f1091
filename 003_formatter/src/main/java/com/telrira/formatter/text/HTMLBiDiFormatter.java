/*
 * Adds Unicode directional override characters to the HTML output so text that mixes left-to-right
 * and right-to-left scripts keeps its order. Separator nodes have each neutral run forced to the
 * base direction. Other strings that ICU finds mixed are scanned by bidiAppend, which opens an
 * override before a neutral run that leads into the other direction. Everything else falls through
 * to the superclass escaping.
 */
package com.telrira.formatter.text;

import com.ibm.icu.lang.UCharacter;
import com.ibm.icu.text.Bidi;
import com.telrira.formatter.TextDirection;

public class HTMLBiDiFormatter extends HTMLFormatter {
  /**
   * RIGHT-TO-LEFT OVERRIDE, LEFT-TO-RIGHT OVERRIDE and POP DIRECTIONAL FORMATTING; both paths here
   * keep at most one override open and close it before the string ends.
   */
  private static final char FORCE_RTL = '\u202E';
  private static final char FORCE_LTR = '\u202D';
  private static final char POP_DIRECTION = '\u202C';

  private TextDirection baseDirection;

  public HTMLBiDiFormatter(TextDirection baseDirection) {
    this.baseDirection = baseDirection;
  }

  @Override
  protected void appendContent(FormattedText ft) {
    /*
     * Content separators are characters which may or may not need to be their own treated
     * unique object in the hierarchy of content, but have a true function in separating content
     * from itself or neighboring content
     */
    if (ft.isContentSeparator()) {
      /*
       * Each run of neutral characters in the separator is preceded by an override
       * of the base direction (FORCE_LTR or FORCE_RTL) and closed with POP_DIRECTION
       * as soon as a non-neutral character follows or the separator ends.
       */
      boolean needsPop = false;
      String separator = stripEmbeddedTags(ft.getText());
      StringBuilder out = new StringBuilder();
      // Example with an RTL base: the separator ", " is a number separator plus white space, both
      // neutral, so it becomes RLO, comma, space, PDF.
      for (int i = 0; i < separator.length(); i++) {
        char c = separator.charAt(i);
        if (!needsPop && isNetural(c)) {
          if (baseDirection == TextDirection.LTR) {
            out.append(FORCE_LTR);
          } else {
            out.append(FORCE_RTL);
          }
          needsPop = true;
        } else if (needsPop && !isNetural(c)) {
          out.append(POP_DIRECTION);
          needsPop = false;
        }
        out.append(c);
      }
      if (needsPop) {
        out.append(POP_DIRECTION);
        needsPop = false;
      }
      sb.append(escapeMarkup(out.toString()));
    } else {
      appendContent(ft.getText());
    }
  }

  @Override
  protected void appendContent(String content) {
    if (needsBiDiAppend(content)) {
      content = stripEmbeddedTags(content);
      StringBuilder out = new StringBuilder();
      bidiAppend(content, out);
      sb.append(escapeMarkup(out.toString()));
    } else {
      super.appendContent(content);
    }
  }

  /**
   * Escapes only &, < and > around the protected inline tags; unlike the superclass path, tabs,
   * newlines and space runs are left as they are.
   */
  private static String escapeMarkup(String text) {
    String tempEncoded = tempEncodeEmbeddedTags(text);
    String replaced = tempEncoded.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    return tempDecodeEmbeddedTags(replaced);
  }

  /**
   * ICU resolves levels under a left-to-right paragraph; MIXED means the resolved levels are
   * neither all even nor all odd.
   */
  private boolean needsBiDiAppend(String value) {
    return new Bidi(value, Bidi.DIRECTION_LEFT_TO_RIGHT).getDirection() == Bidi.MIXED;
  }

  /**
   * Example: "abc", a space, then three Hebrew letters. At the space prevDirection is LTR and
   * Hebrew lies ahead with no Latin before it, so RLO goes before the space. No Latin follows, so
   * the final PDF closes the override.
   */
  private void bidiAppend(String value, StringBuilder sb) {
    boolean needsPop = false;
    int prevDirection = baseDirection.getICUDirection();
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      // No override opens here: one is already open, the char is last, or it is outside the three
      // neutral classes. An open override pops only before a non-neutral char from which the
      // opposite direction comes first, so it spans the neutral run and the text after it.
      if (needsPop || i >= value.length() - 1 || !isNetural(c)) {
        if (needsPop && (!isNetural(c) && UCharacter.getDirection(c) != UCharacter.COMMON_NUMBER_SEPARATOR)) {
          if (prevDirection == Bidi.RTL && ltrBeforeNextRTL(value, i)) {
            sb.append(POP_DIRECTION);
            needsPop = false;
          } else if (prevDirection == Bidi.LTR && rtlBeforeNextLTR(value, i)) {
            sb.append(POP_DIRECTION);
            needsPop = false;
          }
        }
      } else if (prevDirection == Bidi.LTR && rtlBeforeNextLTR(value, i + 1)) {
        sb.append(FORCE_RTL);
        prevDirection = Bidi.RTL;
        needsPop = true;
      } else if (prevDirection == Bidi.RTL && ltrBeforeNextRTL(value, i + 1)) {
        sb.append(FORCE_LTR);
        prevDirection = Bidi.LTR;
        needsPop = true;
      }
      sb.append(c);
      // prevDirection keeps track of previous printable char direction.  Treat number char as LTR.
      if (isRTL(c)) {
        prevDirection = Bidi.RTL;
      } else if (isLTR(c) || isNum(c)) {
        prevDirection = Bidi.LTR;
      }
    }
    if (needsPop) {
      sb.append(POP_DIRECTION);
      needsPop = false;
    }
  }

  private boolean isLTR(char c) {
    return UCharacter.getDirection(c) == UCharacter.LEFT_TO_RIGHT;
  }

  private boolean isNum(char c) {
    return UCharacter.getDirection(c) == UCharacter.EUROPEAN_NUMBER;
  }

  private boolean isRTL(char c) {
    return UCharacter.getDirection(c) == UCharacter.RIGHT_TO_LEFT ||
      UCharacter.getDirection(c) == UCharacter.RIGHT_TO_LEFT_ARABIC;
  }

  private boolean isNetural(char c) {
    return UCharacter.getDirection(c) == UCharacter.OTHER_NEUTRAL ||
      UCharacter.getDirection(c) == UCharacter.WHITE_SPACE_NEUTRAL ||
      UCharacter.getDirection(c) == UCharacter.COMMON_NUMBER_SEPARATOR;
  }

  /**
   * True when a left-to-right letter or European digit appears after index with no right-to-left
   * char from index up to it; false from the last index on.
   */
  private boolean ltrBeforeNextRTL(String value, int index) {
    if (index >= value.length() - 1) {
      return false;
    }
    if (isRTL(value.charAt(index))) {
      return false;
    }
    char n = value.charAt(index + 1);
    return isLTR(n) || isNum(n) ? true : ltrBeforeNextRTL(value, index + 1);
  }

  /**
   * Mirror of ltrBeforeNextRTL: a right-to-left char must appear after index before any
   * left-to-right letter or European digit.
   */
  private boolean rtlBeforeNextLTR(String value, int index) {
    if (index >= value.length() - 1) {
      return false;
    }
    char c = value.charAt(index);
    if (isLTR(c) || isNum(c)) {
      return false;
    }
    return isRTL(value.charAt(index + 1)) ? true : rtlBeforeNextLTR(value, index + 1);
  }
}
