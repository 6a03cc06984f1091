/*
 * Marks each cited reference in a citation sequence with a repeat status and, for footnote output,
 * with the fields to leave out and any text to print in their place. identify walks the citations
 * in order and keeps running state: separate sets of reference IDs already seen in body and in
 * footnote citations, the last footnote reference, and the periodical names of the last reference
 * of either kind. Each reference then goes to one of three helpers. The choice depends on whether
 * its ID was seen before in the same location and, for footnotes, whether it matches the previous
 * footnote reference.
 */
package com.telrira.formatter;

import com.telrira.formatter.outputstyle.CitationStyle;
import com.telrira.formatter.outputstyle.FieldFormat;
import com.telrira.formatter.outputstyle.OutputStyle;
import com.telrira.formatter.outputstyle.RefFormat;
import com.telrira.formatter.outputstyle.RepeatedConsecutive;
import com.telrira.formatter.outputstyle.RepeatedConsecutiveFormat;
import com.telrira.formatter.outputstyle.RepeatedRefNotConsecutive;
import com.telrira.formatter.text.FormattedText;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class RepeatIndentifier {

   public static void identify(List<Citation> citations, OutputStyle outputStyle) {
      Reference prevFootnoteRef = null;
      String prevPeriodical = null;
      String prevAbbrevPeriodical = null;
      Set<String> prevBodyRefIds = new HashSet<String>();
      Set<String> prevFootnoteRefIds = new HashSet<String>();
      // Computed once, and every helper draws its skipped fields from this union of the fields
      // used by the footnote reference formats.
      Set<Field> footNoteFields = getFootNoteFields(outputStyle);
      for (Citation citation : citations) {
         Set<String> prevRefIds = null;
         // Body and footnote repeats are tracked apart, so a reference first cited in the body
         // still counts as new in its first footnote; any location other than BODY shares the
         // footnote set.
         if (citation.getLocation() == CitationLocation.BODY) {
            prevRefIds = prevBodyRefIds;
         } else {
            prevRefIds = prevFootnoteRefIds;
         }
         for (CitedReference citedReference : citation.getCitedReferences()) {
            Reference ref = citedReference.getReference();
            // Entries without a reference are skipped and leave all running state unchanged.
            if (ref == null) {
               continue;
            }
            String periodical = ref.getFieldValue(Field.PERIODICAL);
            String abbrevPeriodical = ref.getFieldValue(Field.PERIODICAL_ABBREV);
            
            if (prevRefIds.contains(ref.getId())) {
               // Body repeats only get a status; no fields are skipped for them.
               if (citation.getLocation() == CitationLocation.BODY) {
                  citedReference.setRepeatStatus(RepeatStatus.REPEATED_NOT_CONSECUTIVE);   
                  System.out.println("repeated in body");
               } else {
                  // Consecutive means the same ID as the last footnote reference, and body
                  // citations in between do not reset it, so footnote A, body B, footnote A gives
                  // REPEATED_CONSECUTIVE.
                  if (prevFootnoteRef != null && StringUtils.equals(prevFootnoteRef.getId(), ref.getId())) {
                     repeatedConsecutive(citedReference, outputStyle, footNoteFields);
                     System.out.println("repeated consecutive");
                  } else {
                     repeatedNotConsecutive(citedReference, outputStyle, footNoteFields);
                     System.out.println("repeated non-consecutive");
                  }
               }
            } else {
               notRepeated(citedReference, prevFootnoteRef, periodical, abbrevPeriodical, prevPeriodical,
                  prevAbbrevPeriodical, outputStyle, footNoteFields);
               System.out.println("not repeated");
            }
            // Only footnote references become the comparison point for consecutive repeats and for
            // the field-by-field skipping in notRepeated.
            if (citation.getLocation() == CitationLocation.FOOTNOTE) {
               prevFootnoteRef = ref;
            }
            prevRefIds.add(ref.getId());
            // Periodical names are updated after every reference, body or footnote, so
            // consecutive-source detection compares with whichever reference came just before.
            prevPeriodical = periodical;
            prevAbbrevPeriodical = abbrevPeriodical;
         }
      }
   }

   /**
    * Beyond the status, nothing changes for in-text-only styles or a NONE format; any other format
    * skips every footnote field, and REPLACE_DATA_WITH also sets the text printed instead.
    */
   private static void repeatedConsecutive(CitedReference citedReference, OutputStyle outputStyle,
      Set<Field> footNoteFields) {
      citedReference.setRepeatStatus(RepeatStatus.REPEATED_CONSECUTIVE);
      if (outputStyle.getCiteStyle() != CitationStyle.INTEXT_ONLY) {
         RepeatedConsecutive repeatedRefConsecutive = outputStyle.getFootNoteFormat().getRepeatedRefConsecutive();
         if (repeatedRefConsecutive.getFormat() != RepeatedConsecutiveFormat.NONE) {
            citedReference.getSkippedFields().addAll(footNoteFields);
            if (repeatedRefConsecutive.getFormat() == RepeatedConsecutiveFormat.REPLACE_DATA_WITH) {
               citedReference.setRepeatReplaceText(new FormattedText(repeatedRefConsecutive.getText(),
                  repeatedRefConsecutive.getFontStyle()));
            }
         }
      }
   }

   private static void repeatedNotConsecutive(CitedReference citedReference, OutputStyle outputStyle,
      Set<Field> footNoteFields) {
      citedReference.setRepeatStatus(RepeatStatus.REPEATED_NOT_CONSECUTIVE);
      if (outputStyle.getCiteStyle() != CitationStyle.INTEXT_ONLY) {
         RepeatedRefNotConsecutive repeatedRefNotConsecutive = outputStyle.getFootNoteFormat()
            .getRepeatedRefNotConsecutive();
         // Skips every footnote field except primary authors and start and other pages, and for
         // SHOW_AUTHOR_TITLE_CITED_PAGES the primary title as well; removing a field that was
         // never added has no effect.
         if (repeatedRefNotConsecutive != RepeatedRefNotConsecutive.NONE) {
            citedReference.getSkippedFields().addAll(footNoteFields);
            citedReference.getSkippedFields().remove(Field.AUTHORS_PRIMARY);
            citedReference.getSkippedFields().remove(Field.START_PAGES);
            citedReference.getSkippedFields().remove(Field.OTHER_PAGES);
            if (repeatedRefNotConsecutive == RepeatedRefNotConsecutive.SHOW_AUTHOR_TITLE_CITED_PAGES) {
               citedReference.getSkippedFields().remove(Field.TITLE_PRIMARY);
            }
         }
      }
   }

   /**
    * A new reference from the same periodical as the previous one is flagged as a consecutive
    * source; unlike the two repeat helpers, this path does not check for INTEXT_ONLY.
    */
   private static void notRepeated(CitedReference citedReference, Reference prevFootnoteRef, String periodical,
      String abbrevPeriodical, String prevPeriodical, String prevAbbrevPeriodical, OutputStyle outputStyle,
      Set<Field> footNoteFields) {
      citedReference.setRepeatStatus(RepeatStatus.NOT_REPEATED);
      if (isConsecutiveSource(periodical, abbrevPeriodical, prevPeriodical, prevAbbrevPeriodical)) {
         citedReference.setConsecutiveSource(true);
         RepeatedConsecutive repeatedSourceConsecutive = outputStyle.getFootNoteFormat()
            .getRepeatedSourceConsecutive();
         if (repeatedSourceConsecutive.getFormat() != RepeatedConsecutiveFormat.NONE) {
            citedReference.setRepeatReplaceText(new FormattedText(repeatedSourceConsecutive.getText(),
               repeatedSourceConsecutive.getFontStyle()));
            // Each non-internal footnote field whose values, joined with spaces, equal those of
            // the last footnote reference is skipped; for example, volume ["12"] after volume
            // ["12"] is dropped, while a field missing on either side is kept.
            for (Field field : footNoteFields) {
               if (field.getType() == FieldType.INTERNAL_FIELD) {
                  continue;
               }
               // Before the first footnote citation there is no previous footnote reference to
               // compare with.
               List<String> prevValues = prevFootnoteRef == null ? null : prevFootnoteRef.getFieldValues(field);
               if (prevValues == null || prevValues.isEmpty()) {
                  continue;
               }
               List<String> values = citedReference.getReference().getFieldValues(field);
               if (values == null || values.isEmpty()) {
                  continue;
               }
               String prevValue = StringUtils.join(prevValues, ' ');
               String value = StringUtils.join(values, ' ');
               if (prevValue.equals(value)) {
                  citedReference.addSkippedField(field);                  
               }
            }
            // The periodical names are skipped whenever the replacement text is set, whether or
            // not they matched.
            citedReference.addSkippedField(Field.PERIODICAL);
            citedReference.addSkippedField(Field.PERIODICAL_ABBREV);
         }
      }
   }

   private static Set<Field> getFootNoteFields(OutputStyle outputStyle) {
      // EnumSet collapses fields shared by several reference formats into one entry.
      Set<Field> footNoteFields = EnumSet.noneOf(Field.class);
      for (RefFormat refFormat : outputStyle.getFootNoteFormat().getRefFormats()) {
         for (FieldFormat fieldFormat : refFormat.getFieldFormats()) {
            footNoteFields.add(fieldFormat.getField());
         }
      }
      return footNoteFields;
   }

   /**
    * Full and abbreviated names are cross-matched, so a previous full name equal to the current
    * abbreviation counts as a match; a null or empty previous name never matches.
    */
   private static boolean isConsecutiveSource(String periodical, String abbrevPeriodical, String prevPeriodical,
      String prevAbbrevPeriodical) {
      boolean consecutiveSource = false;
      if (StringUtils.isNotEmpty(prevPeriodical)) {
         consecutiveSource |= prevPeriodical.equals(periodical);
         consecutiveSource |= prevPeriodical.equals(abbrevPeriodical);
      }
      if (StringUtils.isNotEmpty(prevAbbrevPeriodical)) {
         consecutiveSource |= prevAbbrevPeriodical.equals(periodical);
         consecutiveSource |= prevAbbrevPeriodical.equals(abbrevPeriodical);
      }
      return consecutiveSource;
   }
}
