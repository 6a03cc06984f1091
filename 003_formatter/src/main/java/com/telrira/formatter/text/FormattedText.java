package com.telrira.formatter.text;

import com.telrira.formatter.FontStyle;
import com.telrira.formatter.Indent;
import com.telrira.formatter.Margins;
import com.telrira.formatter.TextDirection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Tree of styled text: a node's own text is emitted before its children, and style flags apply to
 * the whole subtree when formatted.
 */
public class FormattedText {
  public static final String PUNC_CHARS = ".!,?;: ";
  private String text;
  private FontStyle fontStyle;
  private boolean center;
  private boolean addLineBreak;
  private float lineSpace;
  private Indent indent;
  private Margins margins;
  private List<FormattedText> children;
  private boolean contentSeparator;

  public FormattedText() {
  }

  public FormattedText(String text) {
    this(text, false);
  }

  public FormattedText(String text, boolean contentSeparator) {
    this.text = text;
    this.contentSeparator = contentSeparator;
  }

  public FormattedText(FontStyle fontStyle) {
    this.fontStyle = fontStyle;
  }

  public FormattedText(String text, FontStyle fontStyle) {
    this.text = text;
    this.fontStyle = fontStyle;
  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  /**
   * Lazily creates a default style so formatters can read flags without null checks; the getter
   * therefore mutates the node.
   */
  public FontStyle getFontStyle() {
    if (fontStyle == null) {
      fontStyle = new FontStyle();
    }
    return fontStyle;
  }

  public void setFontStyle(FontStyle fontStyle) {
    this.fontStyle = fontStyle;
  }

  public boolean getCenter() {
    return center;
  }

  public void setCenter(boolean center) {
    this.center = center;
  }

  public boolean getAddLineBreak() {
    return addLineBreak;
  }

  /**
   * By default, content is treated as continuous text, add a line break to have
   * it appear on a new line.
   * @param addLineBreak True to add a line break, false for continuous text
   */
  public void setAddLineBreak(boolean addLineBreak) {
    this.addLineBreak = addLineBreak;
  }

  public float getLineSpace() {
    return lineSpace;
  }

  public void setLineSpace(float lineSpace) {
    this.lineSpace = lineSpace;
  }

  public Indent getIndent() {
    return indent;
  }

  public void setIndent(Indent indent) {
    this.indent = indent;
  }

  /**
   * Dereferences margins unconditionally, so call this only on nodes whose margins were set,
   * unless line spacing or indent already short-circuits.
   */
  public boolean hasStyle() {
    if (getLineSpace() > 0 || indent == Indent.FIRST_LINE || indent == Indent.HANGING_INDENT
        || margins.isSet()) {
      return true;
    }
    return false;
  }

  public Margins getMargins() {
    return margins;
  }

  public void setMargins(Margins margins) {
    this.margins = margins;
  }

  /**
   * Returns an immutable empty list when there are no children, so callers must not add to the
   * result.
   */
  public List<FormattedText> getChildren() {
    if (children == null) {
      return Collections.emptyList();
    }
    return children;
  }

  public void setChildren(List<FormattedText> children) {
    this.children = children;
  }

  public boolean hasChildren() {
    if (children != null && children.size() > 0) {
      return true;
    }
    return false;
  }

  /**
   * Content separators are Strings which may or may not need to be treated as their
   * own unique object in the hierarchy, but have a true function in separating content
   * from itself or other 'neighbors' in the content structure.  Spaces, tags, punctuation
   * are examples.  The default value is false.
   */
  public boolean isContentSeparator() {
    return contentSeparator;
  }

  public void setContentSeparator(boolean contentSeparator) {
    this.contentSeparator = contentSeparator;
  }

  public void insert(String text) {
    insert(text, false);
  }

  /**
   * Empty or null text is ignored rather than added as an empty child.
   */
  public void insert(String text, boolean contentSeparator) {
    if (StringUtils.isEmpty(text)) {
      return;
    }
    insert(new FormattedText(text, contentSeparator));
  }

  /**
   * Unlike the String-only overloads, this does not skip empty text here; add() still drops it
   * because its rendered string is empty.
   */
  public void insert(String text, FontStyle fontStyle) {
    insert(new FormattedText(text, fontStyle));
  }

  /**
   * Prepends; the punctuation de-duplication in add() only runs for appends.
   */
  public void insert(FormattedText child) {
    add(0, child);
  }

  public void append(String text) {
    append(text, false);
  }

  public void append(char c) {
    append(String.valueOf(c), false);
  }

  public void append(char c, boolean contentSeparator) {
    append(String.valueOf(c), contentSeparator);
  }

  public void append(String text, boolean contentSeparator) {
    if (StringUtils.isEmpty(text)) {
      return;
    }
    append(new FormattedText(text, contentSeparator));
  }

  public void append(String text, FontStyle fontStyle) {
    append(text, fontStyle, false);
  }

  public void append(String text, FontStyle fontStyle, boolean contentSeparator) {
    FormattedText child = new FormattedText(text, fontStyle);
    child.setContentSeparator(contentSeparator);
    append(child);
  }

  public void append(FormattedText child) {
    // Index -1 marks an append, which enables the repeated-punctuation check in add().
    add(-1, child);
  }

  /**
   * This replaces the contents of *this* FormattedText object (retains
   * fontStyle, margins, etc.) with the content of the given 'other' object
   */
  public void replaceWith(FormattedText other) {
    text = other.text;
    children = other.children;
  }

  /**
   * This clears the contents of *this* FormattedText object (retains
   * fontStyle, margins, etc.)
   */
  public void clear() {
    text = null;
    children = null;
  }

  /**
   * Trims both ends; when the node's own text becomes empty the trim moves to the first and last
   * descendants.
   */
  public void trim() {
    if (text != null) {
      text = text.trim();
    }
    if (StringUtils.isEmpty(text) && hasChildren()) {
      ltrim();
      // After ltrim the list is still non-empty, because ltrim never removes children.
      FormattedText last = children.get(children.size() - 1);
      last.rtrim();
    }
  }

  /**
   * Perform a left trim operation.  If the 'text' attribute is not empty, all
   * leading whitespace is removed from it.  Otherwise the left trim is passed on
   * to the first of the children, if there are any.
   */
  public void ltrim() {
    if (StringUtils.isNotEmpty(text)) {
      int i;
      for (i = 0; i < text.length(); i++) {
        if (!Character.isWhitespace(text.charAt(i))) {
          break;
        }
      }
      if (i > 0) {
        text = text.substring(i);
      }
    } else if (hasChildren()) {
      FormattedText first = children.get(0);
      first.ltrim();
    }
  }

  public void rtrim() {
    if (hasChildren()) {
      for (int i = children.size() - 1; i >= 0; i--) {
        FormattedText child = children.get(i);
        child.rtrim();
        // Children that become empty are removed; the walk stops at the first one still holding
        // non-blank text, so whitespace-only children are trimmed and kept going.
        if (StringUtils.isEmpty(child.toString())) {
          children.remove(i);
        }
        if (StringUtils.isNotBlank(child.toString())) {
          break;
        }
      }
    }
    // Own text is trimmed only when no children remain, since it renders before them and is not at
    // the right edge otherwise.
    if (!hasChildren() && text != null) {
      int i;
      for (i = text.length() - 1; i >= 0; i--) {
        if (!Character.isWhitespace(text.charAt(i))) {
          break;
        }
      }
      // If every character is whitespace, i ends at -1 and text becomes "".
      if (i < text.length() - 1) {
        text = text.substring(0, i + 1);
      }
    }
  }

  /**
   * Remove the first character of the field 'text', or, if it is empty, of the
   * first child whose content changes by doing so
   */
  public void trimLeftChar() {
    if (StringUtils.isNotEmpty(text)) {
      text = text.substring(1);
    } else if (hasChildren()) {
      // Descends into children until one actually loses a character, skipping children whose
      // content is empty.
      for (FormattedText child : children) {
        String before = child.toString();
        child.trimLeftChar();
        if (!before.equals(child.toString())) {
          break;
        }
      }
    }
  }

  /**
   * This method removes trailing spaces, and commas.  Typically the case where
   * text has ', ' at the end would look like this <text>A. Sample</text><text>, </text>.
   * Simply trimming the right-most 'text' object would only reach the comma, so children
   * are trimmed from right to left, dropping those that become empty, until one with
   * non-blank content remains.
   */
  public void trimRightPlusCommas() {
    if (hasChildren()) {
      for (int i = children.size() - 1; i >= 0; i--) {
        FormattedText child = children.get(i);
        child.trimRightPlusCommas();
        if (StringUtils.isEmpty(child.toString())) {
          children.remove(i);
        }
        if (StringUtils.isNotBlank(child.toString())) {
          break;
        }
      }
    }
    if (!hasChildren() && text != null) {
      int i;
      for (i = text.length() - 1; i >= 0; i--) {
        if (!Character.isWhitespace(text.charAt(i)) && text.charAt(i) != ',') {
          break;
        }
      }
      if (i < text.length() - 1) {
        text = text.substring(0, i + 1);
      }
    }
  }

  public FormattedText lastText() {
    if (hasChildren()) {
      FormattedText last = children.get(children.size() - 1);
      return last.lastText();
    }
    return this;
  }

  /**
   * This method will return the 'text' field of the last descendant along the
   * chain of last children, or if no children are present, its own 'text' field
   */
  public String lastString() {
    if (hasChildren()) {
      FormattedText last = children.get(children.size() - 1);
      return last.lastString();
    }
    return text;
  }

  public boolean isEmpty() {
    return StringUtils.isEmpty(toString());
  }

  public boolean endsWith(String value) {
    // Follows the chain of last children down to the text that ends this one.
    if (hasChildren()) {
      return children.get(children.size() - 1).endsWith(value);
    } else if (text != null) {
      return text.endsWith(value);
    }
    return false;
  }

  @Override
  public String toString() {
    StringFormatter textFormatter = new StringFormatter();
    textFormatter.format(this);
    return textFormatter.toString();
  }

  public String toHTML() {
    return toHTML(TextDirection.LTR, false);
  }

  public String toHTML(TextDirection baseDirection, boolean rtlEmbeddingEnabled) {
    HTMLFormatter htmlFormatter;
    if (rtlEmbeddingEnabled) {
      htmlFormatter = new HTMLBiDiFormatter(baseDirection);
    } else {
      htmlFormatter = new HTMLFormatter();
    }
    htmlFormatter.format(this);
    return htmlFormatter.toString();
  }

  /**
   * Rejects only direct self-insertion; deeper cycles are not detected.
   */
  private void add(int index, FormattedText child) {
    if (child == this) {
      throw new IllegalArgumentException("attempt to create recursive text");
    }
    // Children that render to an empty string are never stored.
    if (StringUtils.isEmpty(child.toString())) {
      return;
    }
    if (children == null) {
      children = new ArrayList<FormattedText>();
    }
    // When appending, drop a punctuation character [.!,?;: ] that would repeat the previous one
    if (index == -1) {
      // Example: existing text "A. Smith," appended with ", 2001" loses its leading comma, giving
      // "A. Smith, 2001".
      String prev = toString();
      if (StringUtils.isNotEmpty(prev)) {
        String next = child.toString();
        if (needsPuncRemoval(prev, next)) {
          child.trimLeftChar();
        }
      }
    }
    // Out-of-range or negative indices fall back to appending at the end.
    if (index >= 0 && children.size() > index) {
      children.add(index, child);
    } else {
      children.add(child);
    }
  }

  private boolean needsPuncRemoval(String prev, String next) {
    // Both strings are non-empty here: prev is checked by the caller and next by the empty-child
    // check in add().
    char prevLast = prev.charAt(prev.length() - 1);
    char nextFirst = next.charAt(0);
    boolean prevEndsWithPunc = PUNC_CHARS.indexOf(prevLast) > -1;
    return prevEndsWithPunc && nextFirst == prevLast;
  }
}
