/*
 * Names the two text directions, each with an integer code returned by getICUDirection.
 */
package com.telrira.formatter;

public enum TextDirection {
   LTR (0), 
   RTL (1);
   
   private int icuDirection;
   
   private TextDirection(int icuDirection) {
      this.icuDirection = icuDirection;
   }
   
   public int getICUDirection() {
      return icuDirection;
   }
   
   /**
    * Any value other than a case-insensitive match for RTL, null included, gives LTR.
    */
   public static TextDirection convert(String value) {
      TextDirection direction = LTR;
      if (RTL.name().equalsIgnoreCase(value))
         direction = RTL;
      return direction;
   }
}
