/*
 * Renders a FormattedText tree as HTML into the inherited buffer. format walks the tree
 * depth-first, writing the paragraph and font-style opening tags, then the node's own text with
 * links turned into anchors, then each child, then the closing tags. currentTags tracks the tags
 * that are open along that walk, so stripEmbeddedTags can drop copies of them written inside text.
 * Other inline tags in text survive escaping through the encode and decode markers.
 */
package com.telrira.formatter.text;

import com.telrira.formatter.Indent;
import com.telrira.formatter.Margins;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class HTMLFormatter extends StringFormatter {
  private static final Pattern URL_REGEX = Pattern.compile("((file|https?|ftps?)\\:\\/\\/|www\\.)([^\\s\\\"\\]<])+"
      + "|[a-z0-9]+([_\\.\\-][a-z0-9]+)*@[a-z0-9]{2,}([_\\.\\-][a-z0-9]+)*\\.([a-z0-9]){2,}");
  /**
   * Depth per open tag; a key exists only while its count is above zero, so keySet lists exactly
   * the open tags, p included, small-caps span excluded.
   */
  private Map<String, Integer> currentTags = new HashMap<String, Integer>();
  private static final Set<String> ALL_TAGS = new LinkedHashSet<String>();
  static {
    ALL_TAGS.add("b");
    ALL_TAGS.add("u");
    ALL_TAGS.add("i");
    ALL_TAGS.add("sup");
    ALL_TAGS.add("sub");
  }

  @Override
  public void format(FormattedText ft) {
    openingTags(ft);
    if (StringUtils.isNotEmpty(ft.getText())) {
      Matcher matcher = URL_REGEX.matcher(ft.getText());
      boolean found = matcher.find();
      if (found) {
        int prevEnd = 0;
        while (found) {
          // Text between the previous match and this one is written as plain content; a match at
          // the very start has nothing before it.
          if (matcher.start() > 0) {
            String sub = ft.getText().substring(prevEnd, matcher.start());
            appendContent(sub);
          }
          String url = matcher.group();
          // A link without a scheme is a web address ("www.") or an e-mail address.
          if (url.startsWith("www.")) {
            url = "http://" + url;
          } else if (!url.contains("://")) {
            url = "mailto:" + url;
          }
          sb.append("<a href='");
          // Single quotes become %27 because the attribute is single-quoted; appendContent still
          // escapes & as &amp;.
          appendContent(url.replace("'", "%27"));
          sb.append("' target='_blank'>");
          appendContent(matcher.group());
          sb.append("</a>");
          prevEnd = matcher.end();
          found = matcher.find();
        }
        if (prevEnd < ft.getText().length()) {
          String sub = ft.getText().substring(prevEnd);
          appendContent(sub);
        }
      } else {
        // Only link-free text reaches the FormattedText overload, so subclasses can act on the
        // node itself, such as its separator flag, only here.
        appendContent(ft);
      }
    }
    for (FormattedText child : ft.getChildren()) {
      format(child);
    }
    closingTags(ft);
  }

  protected void appendContent(FormattedText ft) {
    appendContent(ft.getText());
  }

  protected void appendContent(String content) {
    // & is escaped first so the &nbsp; and <br/> added afterwards are not escaped again; a tab
    // becomes five &nbsp;, and "a  b" becomes a&nbsp;&nbsp;b while "a b" stays.
    String tempEncoded = tempEncodeEmbeddedTags(content);
    // Only spaces next to another space become &nbsp;, so single spaces can still wrap.
    String replaced = tempEncoded.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;")
        .replaceAll("\t", "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;").replaceAll("\n", "<br/>").replaceAll(" (?= )|(?<= ) ", "&nbsp;");
    String tempDecoded = tempDecodeEmbeddedTags(replaced);
    String striped = stripEmbeddedTags(tempDecoded);
    sb.append(striped);
  }

  private void openingTags(FormattedText ft) {
    openingPTag(ft);
    if (ft.getFontStyle().isSmallCaps()) {
      sb.append("<span style='font-variant: small-caps;'>");
    }
    if (ft.getFontStyle().isBold()) {
      incrementTagCount("b");
      sb.append("<b>");
    }
    if (ft.getFontStyle().isItalic()) {
      incrementTagCount("i");
      sb.append("<i>");
    }
    if (ft.getFontStyle().isUnderline()) {
      incrementTagCount("u");
      sb.append("<u>");
    }
    if (ft.getFontStyle().isSuperscript()) {
      incrementTagCount("sup");
      sb.append("<sup>");
    }
    if (ft.getFontStyle().isSubscript()) {
      incrementTagCount("sub");
      sb.append("<sub>");
    }
  }

  private void openingPTag(FormattedText ft) {
    if (ft.getAddLineBreak() || ft.getCenter()) {
      // Always add </p> tag, never use <br/>
      incrementTagCount("p");
      sb.append("<p");
      if (ft.getCenter()) {
        sb.append(" align='center'");
      }
      if (ft.hasStyle()) {
        sb.append(" style='");
        if (ft.getLineSpace() > 0) {
          sb.append("line-height: ");
          // 2.0 prints as 2 and 1.5 as 150%; any other value prints with one decimal and a dot
          // whatever the default locale, so 1.8 prints as 1.8.
          if (ft.getLineSpace() % 1 == 0) {
            sb.append(Math.round(ft.getLineSpace()));
          } else if (ft.getLineSpace() == 1.5) {
            sb.append("150%");
          } else {
            sb.append(String.format(Locale.ENGLISH, "%.1f", ft.getLineSpace()));
          }
          sb.append(';');
        }
        boolean leftMarginSet = false;
        // With text-indent -30px and margin-left 30px, the first line starts at the edge and the
        // following lines sit 30px in.
        if (ft.getIndent() != null && ft.getIndent() == Indent.HANGING_INDENT) {
          sb.append("text-indent: -30px;");
          if (ft.getMargins().getLeft() == 0) {
            sb.append("margin-left: 30px;");
          } else {
            sb.append(ft.getMargins().toString(Margins.Direction.LEFT));
          }
          leftMarginSet = true;
        } else if (ft.getIndent() != null && ft.getIndent() == Indent.FIRST_LINE) {
          sb.append("text-indent: +30px;");
          if (ft.getMargins().getLeft() == 0) {
            sb.append("margin-left: 0px;");
          } else {
            sb.append(ft.getMargins().toString(Margins.Direction.LEFT));
          }
          leftMarginSet = true;
        }
        // The indent branches already wrote the left margin, so in that case only top, right and
        // bottom are requested.
        if (leftMarginSet) {
          sb.append(ft.getMargins().toString(Margins.Direction.TOP, Margins.Direction.RIGHT, Margins.Direction.BOTTOM));
        } else {
          sb.append(ft.getMargins().toString());
        }
        sb.append('\'');
      }
      sb.append('>');
    }
  }

  /**
   * Mirrors openingTags in reverse so the tags nest properly, with the paragraph closed last.
   */
  private void closingTags(FormattedText ft) {
    if (ft.getFontStyle().isSubscript()) {
      sb.append("</sub>");
      decrementTagCount("sub");
    }
    if (ft.getFontStyle().isSuperscript()) {
      sb.append("</sup>");
      decrementTagCount("sup");
    }
    if (ft.getFontStyle().isUnderline()) {
      sb.append("</u>");
      decrementTagCount("u");
    }
    if (ft.getFontStyle().isItalic()) {
      sb.append("</i>");
      decrementTagCount("i");
    }
    if (ft.getFontStyle().isBold()) {
      sb.append("</b>");
      decrementTagCount("b");
    }
    if (ft.getFontStyle().isSmallCaps()) {
      sb.append("</span>");
    }
    if (ft.getAddLineBreak() || ft.getCenter()) {
      sb.append("</p>\n");
      decrementTagCount("p");
    }
  }

  private void incrementTagCount(String tag) {
    if (currentTags.containsKey(tag)) {
      currentTags.put(tag, currentTags.get(tag) + 1);
    } else {
      currentTags.put(tag, 1);
    }
  }

  /**
   * A tag that was never opened is ignored; the key is removed at one rather than kept at zero,
   * which limits keySet to open tags.
   */
  private void decrementTagCount(String tag) {
    Integer count = currentTags.get(tag);
    if (count == null) {
      return;
    }
    if (count == 1) {
      currentTags.remove(tag);
    } else {
      currentTags.put(tag, count - 1);
    }
  }

  /**
   * Turns lower- or upper-case inline tags into ~~O~~tag~~C~~ markers, which hold no < or >, so
   * escaping leaves them alone. Openings are replaced first, so the pattern with the optional
   * slash then meets only closings: <B>x</b> becomes ~~O~~b~~C~~x~~O~~/b~~C~~ and decodes to
   * <b>x</b>. Mixed case like <Sup> is not matched and gets escaped.
   */
  protected static String tempEncodeEmbeddedTags(String text) {
    for (String tag : ALL_TAGS) {
      text = text.replaceAll("<((" + tag.toLowerCase() + ")|(" + tag.toUpperCase() + "))>", "~~O~~" + tag.toLowerCase() + "~~C~~");
      text = text.replaceAll("<\\/?((" + tag.toLowerCase() + ")|(" + tag.toUpperCase() + "))>", "~~O~~/" + tag.toLowerCase() + "~~C~~");
    }
    return text;
  }

  protected static String tempDecodeEmbeddedTags(String text) {
    for (String tag : ALL_TAGS) {
      text = text.replaceAll("~~O~~" + tag.toLowerCase() + "~~C~~", "<" + tag.toLowerCase() + ">");
      text = text.replaceAll("~~O~~\\/?" + tag.toLowerCase() + "~~C~~", "</" + tag.toLowerCase() + ">");
    }
    return text;
  }

  /**
   * Drops both forms of each open tag; inside a bold node, a <b>c</b> becomes a c. The result
   * therefore depends on the walk position and not just on the text.
   */
  protected String stripEmbeddedTags(String text) {
    for (String tag : currentTags.keySet()) {
      if (StringUtils.isNotEmpty(text)) {
        // Remove embedded opening and closing forms of a tag that is already open
        text = text.replaceAll("<\\/?((" + tag.toLowerCase() + ")|(" + tag.toUpperCase() + "))>", "");
      }
    }
    return text;
  }
}
