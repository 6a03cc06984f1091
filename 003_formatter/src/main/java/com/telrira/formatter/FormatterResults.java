/*
 * Holds one format run's output: formatted citations in input citation order, with null where a
 * citation produced no text, and the formatted reference list; setters store the given objects.
 */
package com.telrira.formatter;

import com.telrira.formatter.text.FormattedText;

import java.util.List;

public class FormatterResults {

  private List<FormattedText> formattedCitations;

  private FormattedText formattedReferences;

  public List<FormattedText> getFormatedCitations() {
    return formattedCitations;
  }

  public void setFormattedCitations(List<FormattedText> formattedCitations) {
    this.formattedCitations = formattedCitations;
  }

  public FormattedText getFormatedReferences() {
    return formattedReferences;
  }

  public void setFormattedReferences(FormattedText formattedReferences) {
    this.formattedReferences = formattedReferences;
  }

}
