/*
 * Flattens a FormattedText tree into plain text: each node's text, then its children depth-first,
 * then a newline if the node is flagged for one.
 */
package com.telrira.formatter.text;

import org.apache.commons.lang.StringUtils;

public class StringFormatter {
  protected StringBuilder sb;

  public StringFormatter() {
    sb = new StringBuilder();
  }

  public void format(FormattedText ft) {
    if (StringUtils.isNotEmpty(ft.getText())) {
      sb.append(ft.getText());
    }
    for (FormattedText child : ft.getChildren()) {
      format(child);
    }
    // No newline is added while the buffer is still empty.
    if (ft.getAddLineBreak() && sb.length() > 0) {
      sb.append('\n');
    }
  }

  @Override
  public String toString() {
    return sb.toString();
  }
}
