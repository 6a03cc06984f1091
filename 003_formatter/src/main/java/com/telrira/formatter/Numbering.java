/*
 * Turns a zero-based position into a label in one of five styles: nothing, a decimal number,
 * letters in either case, or a Roman numeral. Callers pass the index, and convert shifts it to
 * one-based where the style needs it, so index 0 becomes "1", "A", "a" or "I".
 */
package com.telrira.formatter;

public enum Numbering {
    NONE,
    INTEGER,
    ALPHA_UPPERCASE,
    ALPHA_LOWERCASE,
    ROMAN;

    /**
     * Every constant has a case, so the result is never null. INTEGER and ROMAN add one to the
     * index, while the letter styles take it as is. A negative index gives an empty string for the
     * letter styles.
     */
    public String convert(int number) {
        String converted = null;
        switch(this) {
            case NONE:
                converted = "";
                break;
            case INTEGER:
                converted = String.valueOf(number + 1);
                break;
            case ALPHA_UPPERCASE:
                converted = convertToAlphaUpperCase(number);
                break;
            case ALPHA_LOWERCASE:
                converted = convertToAlphaLowerCase(number);
                break;
            case ROMAN:
                converted = convertToRomanNumeral(number + 1); // roman starts at 1
                break;
        }
        return converted;
    }

    private String convertToAlphaLowerCase(int number) {
        return convertToAlphaUpperCase(number).toLowerCase();
    }

    /**
     * Bijective base 26, built from the last letter leftward: 0 is A, 25 is Z and 26 is AA. For
     * 27, remainder 1 gives B, then 27/26-1 = 0 gives A, then 0/26-1 = -1 ends the loop, so the
     * result is AB.
     */
    private String convertToAlphaUpperCase(int number) {
        String converted = "";
        for (; number >= 0; number = (number / 26) - 1) {
            int remainder = number % 26;
            converted = (char)(remainder + 'A') + converted;
        }
        return converted;
    }


    /**
     * Greedy subtraction from the largest value, with the subtractive pairs CM, CD, XC, XL, IX and
     * IV as their own steps, so 1994 becomes M, CM, XC, IV. There is no upper cap: 4000 gives
     * MMMM, and zero or less gives an empty string.
     */
    private String convertToRomanNumeral(int number)
    {
        String roman = "";

        for (; number >= 1000; number -= 1000) {
            roman += "M";
        }
        for (; number >= 900; number -= 900) {
            roman += "CM";
        }
        for (; number >= 500; number -= 500) {
            roman += "D";
        }
        for (; number >= 400; number -= 400) {
            roman += "CD";
        }
        for (; number >= 100; number -= 100) {
            roman += "C";
        }
        for (; number >= 90; number -= 90) {
            roman += "XC";
        }
        for (; number >= 50; number -= 50) {
            roman += "L";
        }
        for (; number >= 40; number -= 40) {
            roman += "XL";
        }
        for (; number >= 10; number -= 10) {
            roman += "X";
        }
        for (; number >= 9; number -= 9) {
            roman += "IX";
        }
        for (; number >= 5; number -= 5) {
            roman += "V";
        }
        for (; number >= 4; number -= 4) {
            roman += "IV";
        }
        for (; number >= 1; number--) {
            roman += "I";
        }

        return roman;
    }

    /**
     * Prints indices 0 to 2999 with their Roman, uppercase letter and lowercase letter labels, one
     * line per index.
     */
    public static void main(String[] args) {
        for (int i = 0; i < 3000; i++) {
            System.out.println(i + ": " + ROMAN.convert(i) + ", " + ALPHA_UPPERCASE.convert(i) + ", " + ALPHA_LOWERCASE.convert(i));
        }
    }

}
