/*
 * Says whether a cited reference is new, repeated right after itself, or repeated later;
 * isRepeated is true for both repeated kinds.
 */
package com.telrira.formatter;

public enum RepeatStatus {
   NOT_REPEATED, REPEATED_CONSECUTIVE, REPEATED_NOT_CONSECUTIVE;
   
   public boolean isRepeated() {
      return this == REPEATED_CONSECUTIVE || this == REPEATED_NOT_CONSECUTIVE;
   }
}
