/*
 * Turns a list of citations into formatted citation text and a formatted reference list, driven by
 * an output style and formatting options. format() marks repeated references, gathers the cited
 * references into a deduplicated list sorted for the bibliography, disambiguates them, formats
 * every citation and then the reference list, and returns both in a FormatterResults. All
 * formatting shares one field-format context whose section, repeat status and skip fields are set
 * before fields are formatted. It also shares the sorted list, a position map built from that list
 * and the previous entry's authors. setOutputStyle must run before format, because format reads
 * the style-derived fields it sets.
 */
package com.telrira.formatter;

import com.telrira.formatter.Margins.Direction;
import com.telrira.formatter.fieldformat.FieldFormatContext;
import com.telrira.formatter.outputstyle.CitationFormat;
import com.telrira.formatter.outputstyle.ConsecutiveAuthHandling;
import com.telrira.formatter.outputstyle.FieldFormat;
import com.telrira.formatter.outputstyle.FootNoteFormat;
import com.telrira.formatter.outputstyle.ListSort;
import com.telrira.formatter.outputstyle.OutputStyle;
import com.telrira.formatter.outputstyle.OutputStyleRefList;
import com.telrira.formatter.outputstyle.RefFormat;
import com.telrira.formatter.outputstyle.RefType;
import com.telrira.formatter.text.FormattedText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class Formatter {
  private List<Citation> citations;
  private OutputStyle outputStyle;
  private Options options;

  /**
   * Carries the section, repeat status and skip fields that each field format reads; one instance
   * serves the whole run, so these values are set or cleared before each reference or field.
   */
  private FieldFormatContext context;
  /**
   * Style parts cached by setOutputStyle, so a new style takes effect only through that setter.
   */
  private OutputStyleRefList refList;
  private CitationFormat citationFormat;
  private FootNoteFormat footNoteFormat;
  private FormatterResults results;

  /**
   * Bibliography order for this run; a reference's position here, counted from 1, is both its
   * number in numbered citations and its number in the list.
   */
  private List<Reference> sortedReferences;
  /**
   * Null until the first numbered citation asks for a position; format resets it so a new run
   * rebuilds it from the new sorted list.
   */
  private HashMap<String, Integer> id2Index;
  /**
   * Primary authors of the last reference-list entry, joined with spaces; compared against the
   * next entry for consecutive-author handling.
   */
  private String prevAuthors;

  /**
   * Creates the list on first access and keeps it, so callers may add to the returned list
   * directly.
   */
  public List<Citation> getCitations() {
    if (citations == null) {
      citations = new ArrayList<Citation>();
    }
    return citations;
  }

  public void setCitations(List<Citation> citations) {
    this.citations = citations;
  }

  public void addCitation(Citation citation) {
    if (citations == null) {
      citations = new ArrayList<Citation>();
    }
    citations.add(citation);
  }

  public OutputStyle getOutputStyle() {
    return outputStyle;
  }

  /**
   * Rebuilds the context and caches the reference list, citation and footnote formats, so all
   * formatting in later runs uses this style.
   */
  public void setOutputStyle(OutputStyle outputStyle) {
    this.outputStyle = outputStyle;
    context = new FieldFormatContext(outputStyle);
    refList = outputStyle.getRefList();
    citationFormat = outputStyle.getCitationFormat();
    footNoteFormat = outputStyle.getFootNoteFormat();
  }

  /**
   * Falls back to a default Options the first time it is needed, and keeps that instance.
   */
  public Options getOptions() {
    if (options == null) {
      options = new Options();
    }
    return options;
  }

  public void setOptions(Options options) {
    this.options = options;
  }

  /**
   * The steps run in a fixed order. Repeats are marked before any citation is formatted.
   * References are gathered and sorted before disambiguation and before any numbered citation
   * looks up its position in sortedReferences. Calling format again replaces the previous results
   * object.
   */
  public FormatterResults format() throws FormatterException {
    results = new FormatterResults();
    // Nothing of an earlier run is kept: its positions and its last authors.
    id2Index = null;
    prevAuthors = null;
    RepeatIndentifier.identify(citations, outputStyle);
    gatherAndSortReferences();
    ReferenceDisambiguator.disambiguate(sortedReferences, outputStyle);
    formatCitations();
    formatReferences();
    return results;
  }

  /**
   * A LinkedHashSet drops a reference cited more than once while keeping first-citation order, so
   * with no comparator the citations [A, B] and [B, C] give the list A, B, C. Cited references
   * with no resolved reference are left out.
   */
  private void gatherAndSortReferences() {
    LinkedHashSet<Reference> referenceSet = new LinkedHashSet<Reference>();
    for (Citation citation : citations) {
      // only matters if formatting footnotes, but would have been good to
      // know earlier on
      if (!outputStyle.getFootNoteFormat().getIncludeRefsInBibliography() && resolveLocation(citation) == CitationLocation.FOOTNOTE) {
        continue;
      }
      for (CitedReference citedReference : citation.getCitedReferences()) {
        if (citedReference.getReference() == null) {
          continue;
        }
        referenceSet.add(citedReference.getReference());
      }
    }
    sortedReferences = new ArrayList<Reference>(referenceSet);
    // The options choose the list sort, given the style's own setting; a sort with no comparator
    // leaves first-citation order.
    ListSort listSort = getOptions().getListSort(refList.getListSort());
    Comparator<Reference> comparator = listSort.getComparator();
    if (comparator != null) {
      Collections.sort(sortedReferences, comparator);
    }

  }

  /**
   * The list is placed on the results before it is filled, and gets exactly one entry per
   * citation, in citation order.
   */
  private void formatCitations() {
    ArrayList<FormattedText> formatedCitations = new ArrayList<FormattedText>();
    results.setFormattedCitations(formatedCitations);
    for (Citation citation : citations) {
      FormattedText formattedCitation = formatCitation(citation);
      if (formattedCitation == null || formattedCitation.isEmpty()) {
        // add a null so that the indexes line up with the original
        // citations list
        formatedCitations.add(null);
      } else {
        formatedCitations.add(formattedCitation);
      }
    }
  }

  /**
   * Body citations in a numbered style show list positions; every other citation formats each
   * visible cited reference in the citation's sort order, with the context section set to footnote
   * or citation. Preceding and following text wrap a body citation only when something was
   * attempted: always on the numbered path, and on the other path once a non-hidden cited
   * reference has been processed, even if it added no text.
   */
  FormattedText formatCitation(Citation citation) {
    boolean addPreceedingAndFollowingText = false;

    FormattedText formattedCitation = new FormattedText(citationFormat.getFontStyle());
    CitationLocation citationLocation = resolveLocation(citation);

    // Uses the resolved location, so a footnote with no usable footnote format can still be
    // numbered.
    if (citationLocation == CitationLocation.BODY && citationFormat.getUsesNumbers()) {
      formatNumberedCitation(citation, formattedCitation);
      addPreceedingAndFollowingText = true;
    } else {
      if (citationLocation == CitationLocation.FOOTNOTE) {
        context.setSection(DocumentSection.FOOTNOTE);
      } else {
        context.setSection(DocumentSection.CITATION);
      }
      // iterate in desired sort order
      for (CitedReference citedReference : getSortedCitedReferences(citation)) {
        // Hidden cited references add nothing and do not count toward adding the citation's
        // wrapping text.
        if (citedReference.hasSwitch(CitationSwitch.HIDE)) {
          continue;
        }
        // Set per cited reference because each field format reads the repeat status from the
        // shared context.
        context.setRepeatStatus(citedReference.getRepeatStatus());
        formatAndAppendCitedReference(citedReference, citation, formattedCitation);
        addPreceedingAndFollowingText = true;
      }
    }

    // The footnote line spacing is applied only to non-empty footnote text.
    if (citationLocation == CitationLocation.FOOTNOTE && !formattedCitation.isEmpty()) {
      formattedCitation.setLineSpace(footNoteFormat.getLineSpace());
    }
    if (addPreceedingAndFollowingText && citationLocation == CitationLocation.BODY) {
      formattedCitation.insert(citationFormat.getPrecedingText(), true);
      formattedCitation.append(citationFormat.getFollowingText(), true);
    }

    return formattedCitation;
  }

  /**
   * The location a citation is formatted in: a footnote with no matching footnote format is
   * formatted as if in the body when there is other text or no reference list format.
   */
  private CitationLocation resolveLocation(Citation citation) {
    CitationLocation citationLocation = citation.getLocation();
    // The test only asks for a generic format at language 0, not for the citation's own
    // references.
    if (citation.getLocation() == CitationLocation.FOOTNOTE && RefFormat.select(0, RefType.GENERIC, DocumentSection.FOOTNOTE, outputStyle) == null) {
      if (citation.hasOtherText()) {
        citationLocation = CitationLocation.BODY;
      } else if (RefFormat.select(0, RefType.GENERIC, DocumentSection.REFLIST, outputStyle) == null) {
        citationLocation = CitationLocation.BODY;
      }
    }
    return citationLocation;
  }

  /**
   * A citation with a missing reference shows only one message and no numbers. The message is the
   * first non-empty error among its cited references, or a fixed default when there is none.
   */
  private void formatNumberedCitation(Citation citation, FormattedText formattedCitation) {
    if (citation.isMissingReference()) {
      String firstErrorMessage = null;
      for (CitedReference citedReference : citation.getCitedReferences()) {
        if (StringUtils.isNotEmpty(citedReference.getErrorMessage())) {
          firstErrorMessage = citedReference.getErrorMessage();
          break;
        }
      }
      if (StringUtils.isEmpty(firstErrorMessage)) {
        firstErrorMessage = "RW.ERROR - No reference found";
      }
      formattedCitation.append(firstErrorMessage);
      return;
    }
    // Citations still show numbers when the reference list itself is unnumbered, because a
    // numbering of none falls back to integers here.
    Numbering numbering = getOptions().getNumbering(refList.isNumbered());
    if (numbering == Numbering.NONE) {
      numbering = Numbering.INTEGER;
    }
    ArrayList<Integer> indexes = new ArrayList<Integer>();
    for (CitedReference citedReference : citation.getCitedReferences()) {
      // Every reference of a citation formatted as in the body is in the bibliography, so each
      // has an index here.
      indexes.add(getIndexInRefList(citedReference.getReference().getId()));
    }
    // Sorted ascending so plain and range output run in number order; citing references at
    // positions 5 and 2 yields 2 before 5.
    Collections.sort(indexes);
    if (citationFormat.getUsesNumberRanges()) {
      formatNumberedCitationWithRanges(indexes, formattedCitation, numbering);
    } else {
      // format as a simple list
      for (int index : indexes) {
        if (!formattedCitation.isEmpty()) {
          formattedCitation.append(citationFormat.getCitSeparator(), true);
        }
        // Positions are 1-based but convert gets a 0-based value, just as the reference list
        // passes its loop index, so a reference at position 3 is converted from 2 in both places
        // and the numbers match.
        formattedCitation.append(numbering.convert(index - 1));
      }
    }
  }

  /**
   * Splits the sorted positions into runs of consecutive numbers. Runs of three or more are
   * written as first, range separator, last; shorter runs are written number by number. For
   * positions 1, 2, 3, 5, 6 the runs are [1, 2, 3] and [5, 6], giving 1 to 3 as a range, then 5
   * and 6 as separate items, with the citation separator between items.
   */
  private void formatNumberedCitationWithRanges(ArrayList<Integer> indexes, FormattedText formattedCitation, Numbering numbering) {
    LinkedList<LinkedList<Integer>> ranges = new LinkedList<LinkedList<Integer>>();
    // Starts with one empty run so getLast always has something; with no positions that empty run
    // is dropped as a short run and nothing is written.
    ranges.add(new LinkedList<Integer>());
    for (int index : indexes) {
      if (!ranges.getLast().isEmpty()) {
        // A repeated position also starts a new run, since it is not one more than the last, so
        // [2, 2] gives two separate items.
        if (ranges.getLast().getLast() != index - 1) {
          ranges.add(new LinkedList<Integer>());
        }
      }
      ranges.getLast().add(index);
    }
    LinkedList<LinkedList<Integer>> finalRanges = new LinkedList<LinkedList<Integer>>();
    for (LinkedList<Integer> range : ranges) {
      if (range.size() < 3) {
        for (int index : range) {
          LinkedList<Integer> single = new LinkedList<Integer>();
          single.add(index);
          finalRanges.add(single);
        }
      } else {
        finalRanges.add(range);
      }
    }
    for (LinkedList<Integer> range : finalRanges) {
      if (!formattedCitation.isEmpty()) {
        formattedCitation.append(citationFormat.getCitSeparator(), true);
      }
      formattedCitation.append(numbering.convert(range.getFirst() - 1));
      if (range.size() > 1) {
        formattedCitation.append(citationFormat.getNumberRangeSeparator());
        formattedCitation.append(numbering.convert(range.getLast() - 1));
      }
    }
  }

  /**
   * The map is built on first use in each format run, and then cached until the next. It holds
   * 1-based positions.
   */
  private Integer getIndexInRefList(String id) {
    if (id2Index == null) {
      id2Index = new HashMap<String, Integer>();
      // If two references share an id, the later position replaces the earlier; an id not in the
      // list maps to null.
      for (int i = 0; i < sortedReferences.size(); i++) {
        Reference reference = sortedReferences.get(i);
        id2Index.put(reference.getId(), i + 1);
      }
    }
    return id2Index.get(id);
  }

  /**
   * Builds the whole reference list: an optional centered title, then each entry with margins,
   * optional number, delimiters, indent and line spacing, then the text after the list. The title
   * takes the top margin when present; otherwise the first entry takes it. The last entry takes
   * the bottom margin and every entry the left and right margins, so a single entry with no title
   * gets all four.
   */
  private void formatReferences() {
    FormattedText formattedReferences = new FormattedText();
    results.setFormattedReferences(formattedReferences);
    Margins margins = getOptions().getMargins();
    boolean topMarginAdded = false;
    if (StringUtils.isNotEmpty(refList.getListTitle())) {
      FormattedText refListTitle = new FormattedText(refList.getListTitle());
      refListTitle.setCenter(true);
      refListTitle.setAddLineBreak(true);
      topMarginAdded = true;
      refListTitle.setMargins(margins.subMargins(Direction.TOP));
      formattedReferences.append(refListTitle);
    }
    float lineSpacing = getOptions().getLineSpacing(refList.getLineSpace());
    Numbering numbering = getOptions().getNumbering(refList.isNumbered());

    Indent indent = getOptions().getIndent(refList.getIndent());

    for (int i = 0; i < sortedReferences.size(); i++) {
      List<Direction> directions = new ArrayList<Direction>();
      if (i == 0 && !topMarginAdded) {
        directions.add(Direction.TOP);
      }
      if (i == sortedReferences.size() - 1) {
        directions.add(Direction.BOTTOM);
      }
      directions.add(Direction.LEFT);
      directions.add(Direction.RIGHT);
      Margins subMargins = margins.subMargins(directions);
      Reference reference = sortedReferences.get(i);
      FormattedText formattedReference = formatReference(reference);
      formattedReference.setMargins(subMargins);
      // Empty entries are not appended, but numbers come from the loop index, so later entries
      // keep the numbers they would have had.
      if (!formattedReference.isEmpty()) {
        // Each insert goes to the front, so inserting after-number text, then the number, then
        // before-number text, then the leading delimiter yields delimiter, before text, number,
        // after text, entry. With no after-number text the number is followed by a period and a
        // space.
        if (numbering != Numbering.NONE) {
          if (StringUtils.isEmpty(refList.getAfterNumber())) {
            formattedReference.insert(". ", true);
          } else {
            formattedReference.insert(refList.getAfterNumber(), true);
          }
          formattedReference.insert(numbering.convert(i));
          formattedReference.insert(refList.getBeforeNumber(), true);
        }
        formattedReference.insert(refList.getDelimBeforeRef(), true);
        String trimmed = formattedReference.toString().trim();
        // The check runs on trimmed plain text, so trailing spaces do not hide an existing
        // delimiter; an empty delimiter always matches and nothing is added.
        if (!trimmed.endsWith(refList.getDelimAfterRef())) {
          // if there isn't already a terminal delimiter
          // then add one
          formattedReference.append(refList.getDelimAfterRef(), true);
        }
        formattedReference.setIndent(indent);
        formattedReference.setLineSpace(lineSpacing);
        formattedReference.setAddLineBreak(true);
        formattedReferences.append(formattedReference);
      }
    }
    // Appended once even when there are no references.
    formattedReferences.append(refList.getTextAfterRefList());
  }

  /**
   * prevAuthors keeps its value across calls within a format run, so the same-author check
   * compares with the previous entry in list order, and that holds even when the previous entry
   * was empty. Formatting references in any other order changes the result.
   */
  private FormattedText formatReference(Reference reference) {
    RefFormat refFormat = RefFormat.select(reference, DocumentSection.REFLIST, outputStyle);
    FormattedText formattedReference = new FormattedText();
    if (refFormat != null) {
      // Cleared per entry so fields skipped while formatting earlier text do not drop fields here.
      context.clearSkipFields();
      for (FieldFormat fieldFormat : refFormat.getFieldFormats()) {
        // When consecutive-author handling is on and this entry's primary authors, joined with
        // spaces, equal the previous entry's, the authors field is not formatted. Under the
        // replace option it becomes the replacement text, and under any other special option it is
        // dropped. For two consecutive entries by the same authors, only the first shows them.
        if (fieldFormat.getField() == Field.AUTHORS_PRIMARY && refList.getConsecutiveAuthHandling() != ConsecutiveAuthHandling.NOT_SPECIAL
            && StringUtils.isNotEmpty(prevAuthors) && prevAuthors.equals(StringUtils.join(reference.getFieldValues(Field.AUTHORS_PRIMARY), ' '))) {
          if (refList.getConsecutiveAuthHandling() == ConsecutiveAuthHandling.REPLACE_WITH_TEXT) {
            formattedReference.append(refList.getAuthReplaceText(), true);
          }
        } else {
          if (!includeField(reference, fieldFormat)) {
            continue;
          }
          // Section and repeat status are set for every field, because the shared context may
          // still hold a citation's values.
          context.setSection(DocumentSection.REFLIST);
          context.setRepeatStatus(RepeatStatus.NOT_REPEATED);
          FormattedText formattedField = fieldFormat.format(reference, context);
          formattedReference.append(formattedField);
        }
      }
    }
    prevAuthors = StringUtils.join(reference.getFieldValues(Field.AUTHORS_PRIMARY), ' ');
    return formattedReference;
  }

  /**
   * Appends one cited reference to the citation. A missing reference shows its error message or a
   * default; a reference with no usable format adds nothing, not even a separator. The separator
   * depends on the citation's own location rather than the resolved one, so a footnote formatted
   * as body text still uses the footnote separator.
   */
  private void formatAndAppendCitedReference(CitedReference citedReference, Citation citation, FormattedText formattedCitation) {
    Reference reference = citedReference.getReference();
    FormattedText formattedReference = null;
    if (reference == null) {
      if (StringUtils.isEmpty(citedReference.getErrorMessage())) {
        formattedReference = new FormattedText("RW.ERROR - No reference found");
      } else {
        formattedReference = new FormattedText(citedReference.getErrorMessage());
      }
    } else {
      formattedReference = formatCitedReference(citedReference, citation, reference);
    }
    if (formattedReference == null) {
      return;
    }

    if (!formattedCitation.isEmpty()) {
      if (citation.getLocation() == CitationLocation.BODY) {
        formattedCitation.append(citationFormat.getCitSeparator(), true);
      } else {
        formattedCitation.append(footNoteFormat.getFootnoteSeparator(), true);
      }
    }
    // Per-reference preceding and following switch text wraps the formatted reference before it
    // joins the citation.
    formattedReference.insert(citedReference.getSwitchAgrument(CitationSwitch.PRECEDING_TEXT), true);
    formattedReference.append(citedReference.getSwitchAgrument(CitationSwitch.FOLLOWING_TEXT), true);
    if (citedReference.hasSwitch()) {
      formattedReference.trimRightPlusCommas();
    }
    formattedCitation.append(formattedReference);
  }

  /**
   * Chooses a format by the citation's own location. Body citations use the citation format for
   * the reference. Footnotes try the footnote format; failing that, they use the citation format
   * when the footnote has other text, or else the reference-list format and then the citation
   * format. In footnotes, a reference repeated but not consecutively uses the generic type's
   * formats. Returns null when no format fits; otherwise formats each included field, applying
   * repeat skips, suppression switches and a cited page.
   */
  protected FormattedText formatCitedReference(CitedReference citedReference, Citation citation, Reference reference) {
    CitationLocation citationLocation = citation.getLocation();
    RefFormat refFormat;
    if (citationLocation == CitationLocation.BODY) {
      refFormat = RefFormat.select(reference, DocumentSection.CITATION, outputStyle);
    } else {
      int language = reference.getLanguageId();
      RefType refType = reference.getRefType();
      if (citedReference.getRepeatStatus() == RepeatStatus.REPEATED_NOT_CONSECUTIVE) {
        refType = RefType.GENERIC;
      }
      refFormat = RefFormat.select(language, refType, DocumentSection.FOOTNOTE, outputStyle);
      if (refFormat == null) {
        if (citation.hasOtherText()) {
          // use the citation format
          refFormat = RefFormat.select(language, refType, DocumentSection.CITATION, outputStyle);
        } else {
          // try the reference list format first
          refFormat = RefFormat.select(language, refType, DocumentSection.REFLIST, outputStyle);
          if (refFormat == null) {
            // try full citation
            refFormat = RefFormat.select(language, refType, DocumentSection.CITATION, outputStyle);
          }
        }
      }
    }
    if (refFormat == null) {
      return null;
    }
    FormattedText formattedReference = new FormattedText();
    boolean textReplaced = false;
    // Cleared so skip fields from earlier formatting do not remove fields here.
    context.clearSkipFields();
    for (FieldFormat fieldFormat : refFormat.getFieldFormats()) {
      if (!includeField(reference, fieldFormat)) {
        continue;
      }
      if (citedReference.getSkippedFields().contains(fieldFormat.getField())) {
        // The repeat replacement text stands in once, at the first skipped field, and further
        // skipped fields add nothing; with author and title both skipped, the text appears once
        // where the author would be.
        if (!textReplaced && citedReference.getRepeatReplaceText() != null) {
          formattedReference.append(citedReference.getRepeatReplaceText());
          textReplaced = true;
        }
      } else {
        boolean suppress = false;
        FieldType fieldType = fieldFormat.getField().getType();
        if (fieldType == FieldType.AUTHOR_FIELD && citedReference.hasSwitch(CitationSwitch.SUPPRESS_AUTHOR)) {
          suppress = true;
        } else if (fieldFormat.getField() == Field.PUB_YEAR && citedReference.hasSwitch(CitationSwitch.SUPPRESS_YEAR)) {
          suppress = true;
        } else if (fieldType == FieldType.PAGE_FIELD && citedReference.hasSwitchAndNoArgument(CitationSwitch.SPECIFIC_PAGE)) {
          suppress = true;
        }
        if (suppress) {
          continue;
        }
        if (fieldType == FieldType.PAGE_FIELD && citedReference.hasSwitch(CitationSwitch.SPECIFIC_PAGE)) {
          // The cited page takes the place of the field's value, inside its preceding and
          // following text.
          FormattedText formattedField = new FormattedText(fieldFormat.getFontStyle());
          formattedField.append(citedReference.getSwitchAgrument(CitationSwitch.SPECIFIC_PAGE));
          formattedField.insert(fieldFormat.getPrecedingText(), true);
          formattedField.append(fieldFormat.getFollowingText(), true);
          formattedReference.append(formattedField);
        } else {
          FormattedText formattedField = fieldFormat.format(reference, context);
          formattedReference.append(formattedField);
        }
      }
    }
    return formattedReference;
  }

  /**
   * Decides whether a field appears for this reference. Fields in the context's skip set never do.
   * Otherwise the field's inclusion rule is checked against whether the reference is electronic,
   * and any rule not handled below leaves the field out.
   */
  private boolean includeField(Reference reference, FieldFormat fieldFormat) {
    if (context.getSkipFields().contains(fieldFormat.getField())) {
      return false;
    }
    boolean include = false;
    boolean isElectronic = reference.isElectronic();
    switch (fieldFormat.getWhenToIncludeField()) {
    case ALYWAYS:
      include = true;
      break;
    case ONLY_IF_PRINT:
      include = !isElectronic;
      break;
    case ONLY_IF_ELECTRONIC:
      Field field = fieldFormat.getField();
      // The special electronic rules apply only to electronic references, when the style enables
      // them and the field is in the listed set. Under them a DOI removes every such field, links
      // are kept, the retrieved date needs links or a database, and the other listed fields are
      // kept.
      boolean useAPAElectronicRules = isElectronic && refList.getUseAPAElectronicSourceRules() && Field.APA_ELECTRONIC_FIELDS.contains(field);
      if (useAPAElectronicRules) {
        if (StringUtils.isNotEmpty(reference.getFieldValue(Field.DOI))) {
          // doi always wins
          include = false;
        } else if (field == Field.LINKS) {
          include = true;
        } else if (field == Field.RETRIEVED_DATE) {
          include = StringUtils.isNotEmpty(reference.getFieldValue(Field.LINKS)) || StringUtils.isNotEmpty(reference.getFieldValue(Field.DATABASE));
        } else {
          include = true;
        }
      } else {
        include = isElectronic;
      }
      break;
    }
    return include;
  }

  /**
   * Sorts a copy, so the citation's own list keeps its order. Collections.sort is stable, so
   * references the comparator sees as equal keep their citation order, and with no comparator the
   * order is unchanged.
   */
  private List<CitedReference> getSortedCitedReferences(Citation citation) {
    List<CitedReference> sortedCitedReferences = new ArrayList<CitedReference>(citation.getCitedReferences());
    Comparator<CitedReference> comparator = citationFormat.getSortOrder().getComparator();
    if (comparator != null) {
      Collections.sort(sortedCitedReferences, comparator);
    }
    return sortedCitedReferences;
  }

}
