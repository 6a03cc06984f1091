/*
 * Holds the state shared by field formatters for one formatting pass: the document section, the
 * repeat status of the reference, the output style whose citation, footnote and reference-list
 * formats it exposes, and a set of fields to skip. Formatters read these values and may add to the
 * skip set, as the author formatter does with a replacement field. clearSkipFields empties the set
 * for the next use.
 */
package com.telrira.formatter.fieldformat;

import com.telrira.formatter.DocumentSection;
import com.telrira.formatter.Field;
import com.telrira.formatter.RepeatStatus;
import com.telrira.formatter.outputstyle.CitationFormat;
import com.telrira.formatter.outputstyle.FootNoteFormat;
import com.telrira.formatter.outputstyle.OutputStyle;
import com.telrira.formatter.outputstyle.OutputStyleRefList;

import java.util.EnumSet;
import java.util.Set;

public class FieldFormatContext {
   private DocumentSection section;
   private RepeatStatus repeatStatus;
   private OutputStyle outputStyle;
   /**
    * An EnumSet, so adding a field twice keeps one entry; getSkipFields hands out this same set.
    */
   private Set<Field> skipFields = EnumSet.noneOf(Field.class);

   /**
    * Leaves the output style null, so the format getters fail until setOutputStyle is called.
    */
   public FieldFormatContext() {
   
   }
   
   /**
    * Section and repeat status stay null here; the APA check in the author formatter allows for
    * the null status.
    */
   public FieldFormatContext(OutputStyle outputStyle) {
      this(null, null, outputStyle);
   }

   /**
    * Defaults the repeat status to NOT_REPEATED.
    */
   public FieldFormatContext(DocumentSection section, OutputStyle outputStyle) {
      this(section, RepeatStatus.NOT_REPEATED, outputStyle);
   }

   public FieldFormatContext(DocumentSection section, RepeatStatus repeatStatus, OutputStyle outputStyle) {
      this.section = section;
      this.repeatStatus = repeatStatus;
      this.outputStyle = outputStyle;
      
   }

   public DocumentSection getSection() {
      return section;
   }

   public void setSection(DocumentSection section) {
      this.section = section;
   }

   public RepeatStatus getRepeatStatus() {
      return repeatStatus;
   }

   public void setRepeatStatus(RepeatStatus repeatStatus) {
      this.repeatStatus = repeatStatus;
   }

   public OutputStyle getOutputStyle() {
      return outputStyle;
   }

   public void setOutputStyle(OutputStyle outputStyle) {
      this.outputStyle = outputStyle;
   }
   
   public CitationFormat getCitationFormat() {
      return outputStyle.getCitationFormat();
   }
   
   public FootNoteFormat getFootNoteFormat() {
      return outputStyle.getFootNoteFormat();
   }
   
   public OutputStyleRefList getRefList() {
      return outputStyle.getRefList();
   }
   
   public Set<Field> getSkipFields() {
      return skipFields;
   }

   public void addSkipField(Field field) {
      this.skipFields.add(field);
   }
   
   public void clearSkipFields() {
      this.skipFields.clear();
   }
}
