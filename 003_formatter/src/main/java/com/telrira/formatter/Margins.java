/*
 * Holds left, right, top and bottom margin sizes in one CSS unit, pixels unless set otherwise, and
 * renders them as CSS margin declarations. Each toString variant writes the chosen directions in
 * the order given, leaving out any size that is not positive. subMargins copies the chosen
 * directions into a new instance whose other sides are zero.
 */
package com.telrira.formatter;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class Margins {
  private float left;
  private float right;
  private float top;
  private float bottom;

  public static enum Direction {
    LEFT, RIGHT, TOP, BOTTOM;
  }

  private CSSUnit unit = CSSUnit.PIXELS;

  public float getLeft() {
    return left;
  }

  public void setLeft(float left) {
    this.left = left;
  }

  public float getRight() {
    return right;
  }

  public void setRight(float right) {
    this.right = right;
  }

  public float getTop() {
    return top;
  }

  public void setTop(float top) {
    this.top = top;
  }

  public float getBottom() {
    return bottom;
  }

  public void setBottom(float bottom) {
    this.bottom = bottom;
  }

  public CSSUnit getUnit() {
    return unit;
  }

  public void setUnit(CSSUnit unit) {
    this.unit = unit;
  }

  /**
   * True when the four sizes sum above zero; negative sizes count against positive ones, so left
   * -5 and right 5 give false.
   */
  public boolean isSet() {
    float total = left + right + top + bottom;
    return total > 0;
  }

  public String toString(Direction direction) {
    StringBuilder html = new StringBuilder();
    appendMargin(direction, html);
    return html.toString();
  }

  public String toString(Direction... directions) {
    StringBuilder html = new StringBuilder();
    for (Direction direction : directions) {
      appendMargin(direction, html);
    }
    return html.toString();
  }

  public String toString(List<Direction> directions) {
    StringBuilder sb = new StringBuilder();
    for (Direction direction : directions) {
      appendMargin(direction, sb);
    }
    return sb.toString();
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (Direction direction : Direction.values()) {
      appendMargin(direction, sb);
    }
    return sb.toString();
  }

  /**
   * Writes a declaration only for a positive size, preceded by a space if text is already present.
   * Whole sizes print without decimals and others with two, in an English locale so the decimal
   * mark is a period. A top of 12 gives margin-top: 12 followed by the unit and a semicolon, and
   * 1.5 gives 1.50.
   */
  private void appendMargin(Direction direction, StringBuilder sb) {
    float margin = 0f;
    switch (direction) {
    case TOP:
      margin = top;
      break;
    case LEFT:
      margin = left;
      break;
    case RIGHT:
      margin = right;
      break;
    case BOTTOM:
      margin = bottom;
      break;
    }
    if (margin > 0) {
      if (sb.length() > 0) {
        sb.append(' ');
      }
      sb.append("margin-");
      sb.append(direction.name().toLowerCase());
      sb.append(':').append(' ');
      if (margin % 1 == 0) {
        sb.append(Math.round(margin));
      } else {
        sb.append(String.format(Locale.ENGLISH, "%.2f", margin));
      }
      sb.append(unit);
      sb.append(';');
    }
  }

  public Margins subMargins(Direction... directions) {
    List<Direction> directionList = Arrays.asList(directions);
    return subMargins(directionList);
  }

  /**
   * The copy shares this unit; directions not listed stay zero, and a repeated direction just
   * copies the same value again.
   */
  public Margins subMargins(List<Direction> directions) {
    Margins sub = new Margins();
    sub.unit = this.unit;
    for (Direction direction : directions) {
      switch (direction) {
      case TOP:
        sub.top = top;
        break;
      case LEFT:
        sub.left = left;
        break;
      case RIGHT:
        sub.right = right;
        break;
      case BOTTOM:
        sub.bottom = bottom;
        break;
      }
    }
    return sub;
  }
}
