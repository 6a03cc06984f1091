/*
 * Lists the fields a reference record can carry, each with a short code, a numeric identifier and
 * a FieldType that groups fields handled alike. Lookups go from number or from code back to the
 * constant by a linear scan over values(). Three fixed sets group the title fields, the author
 * fields and a named group of electronic fields. The numeric identifier is separate from
 * ordinal(): the numbers skip 2 and jump from 69 to 98, 99, 1000 and 1001.
 */
package com.telrira.formatter;

import java.util.EnumSet;
import java.util.Set;

public enum Field {

    CREATED("CD", 0, FieldType.INTERNAL_FIELD),
    LAST_MODIFIED("MD", 1, FieldType.INTERNAL_FIELD),
    /**
     * From here on number and ordinal differ: REF_ID has number 3 but ordinal 2, so
     * Field.valueOf(3) and values()[2] both give REF_ID.
     */
    REF_ID("ID", 3, FieldType.REFERENCE_ID_FIELD),
    REF_TYPE("RT", 4, FieldType.TEXT_FIELD),
    AUTHORS_PRIMARY("A1", 5, FieldType.AUTHOR_FIELD),
    AUTHORS_SECONDARY("A2", 6, FieldType.AUTHOR_FIELD),
    AUTHORS_TERTIARY("A3", 7, FieldType.AUTHOR_FIELD),
    TITLE_PRIMARY("T1", 8, FieldType.RICH_TEXT_FIELD),
    TITLE_SECONDARY("T2", 9, FieldType.RICH_TEXT_FIELD),
    TITLE_TERTIARY("T3", 10, FieldType.RICH_TEXT_FIELD),
    KEYWORDS("K1", 11, FieldType.DESCRIPTOR_FIELD),
    PUB_YEAR("YR", 12, FieldType.TEXT_FIELD),
    PUB_DATE("FD", 13, FieldType.TEXT_FIELD),
    PERIODICAL("JF", 14, FieldType.PERIODICAL_FIELD),
    PERIODICAL_ABBREV("JO", 15, FieldType.PERIODICAL_FIELD),
    VOLUME("VO", 16, FieldType.TEXT_FIELD),
    ISSUE("IS", 17, FieldType.TEXT_FIELD),
    START_PAGES("SP", 18, FieldType.PAGE_FIELD),
    OTHER_PAGES("OP", 19, FieldType.PAGE_FIELD),
    EDITION("ED", 20, FieldType.TEXT_FIELD),
    PUBLISHER("PB", 21, FieldType.TEXT_FIELD),
    PLACE_OF_PUBLICATION("PP", 22, FieldType.TEXT_FIELD),
    ISSN_ISBN("SN", 23, FieldType.TEXT_FIELD),
    AVAILABILITY("AV", 24, FieldType.TEXT_FIELD),
    AUTHOR_ADDRESS_AFFILIATION("AD", 25, FieldType.TEXT_FIELD),
    ACCESSION_NUMBER("AN", 26, FieldType.TEXT_FIELD),
    LANGUAGE("LA", 27, FieldType.TEXT_FIELD),
    CLASSIFICATION("CL", 28, FieldType.TEXT_FIELD),
    SUBFILE("SF", 29, FieldType.TEXT_FIELD),
    ORIGINAL_TRANSLATED_TITLE("OT", 30, FieldType.RICH_TEXT_FIELD),
    ABSTRACT("AB", 31, FieldType.RICH_TEXT_FIELD),
    NOTES("NO", 32, FieldType.RICH_TEXT_FIELD),
    LINKS("LK", 33, FieldType.TEXT_FIELD),
    DOI("DO", 34, FieldType.TEXT_FIELD),
    USER_1("U1", 35, FieldType.RICH_TEXT_FIELD),
    USER_2("U2", 36, FieldType.RICH_TEXT_FIELD),
    USER_3("U3", 37, FieldType.RICH_TEXT_FIELD),
    USER_4("U4", 38, FieldType.RICH_TEXT_FIELD),
    USER_5("U5", 39, FieldType.RICH_TEXT_FIELD),
    CALL_NUMBER("CN", 40, FieldType.TEXT_FIELD),
    DATABASE("DB", 41, FieldType.TEXT_FIELD),
    DATA_SOURCE("DS", 42, FieldType.TEXT_FIELD),
    IDENTIFYING_PHRASE("IP", 43, FieldType.TEXT_FIELD),
    RETRIEVED_DATE("RD", 44, FieldType.TEXT_FIELD),
    SHORTENED_TITLE("ST", 45, FieldType.RICH_TEXT_FIELD),
    AUTHORS_QUATERNARY("A4", 46, FieldType.AUTHOR_FIELD),
    AUTHORS_QUINARY("A5", 47, FieldType.AUTHOR_FIELD),
    URL("UL", 48, FieldType.TEXT_FIELD),
    SPONSORING_LIBRARY("SL", 49, FieldType.TEXT_FIELD),
    SPONSORING_LIBRARY_LOCATION("LL", 50, FieldType.TEXT_FIELD),
    CITED_REFERENCES("CR", 51, FieldType.RICH_TEXT_FIELD),
    WEBSITE_TITLE("WT", 52, FieldType.RICH_TEXT_FIELD),
    /**
     * Coded A6 and typed AUTHOR_FIELD, yet it is not part of AUTHORS_FIELDS.
     */
    WEBSITE_EDITOR("A6", 53, FieldType.AUTHOR_FIELD),
    WEBSITE_VERSION("WV", 54, FieldType.TEXT_FIELD),
    DATE_ELECTRONIC_PUBLICATION("WP", 55, FieldType.TEXT_FIELD),
    SOURCE_TYPE("SR", 56, FieldType.SOURCE_TYPE_FIELD),
    ATTACHMENTS("AT", 57, FieldType.INTERNAL_FIELD),
    OUTPUT_LANGUAGE("OL", 58, FieldType.LANGUAGE_ORDINAL_FIELD),
    USER_6("U6", 59, FieldType.RICH_TEXT_FIELD),
    USER_7("U7", 60, FieldType.RICH_TEXT_FIELD),
    USER_8("U8", 61, FieldType.RICH_TEXT_FIELD),
    USER_9("U9", 62, FieldType.RICH_TEXT_FIELD),
    USER_10("U10", 63, FieldType.RICH_TEXT_FIELD),
    USER_11("U11", 64, FieldType.RICH_TEXT_FIELD),
    USER_12("U12", 65, FieldType.RICH_TEXT_FIELD),
    USER_13("U13", 66, FieldType.RICH_TEXT_FIELD),
    USER_14("U14", 67, FieldType.RICH_TEXT_FIELD),
    USER_15("U15", 68, FieldType.RICH_TEXT_FIELD),
    PERSONAL_ANNOTATION("PA", 69, FieldType.RICH_TEXT_FIELD),
    VENDOR("LV", 98, FieldType.LINKED_VENDOR_FIELDS),
    FOLDER("FL", 99, FieldType.TEXT_FIELD),
    /**
     * Both output constants share the code "OS", and valueOfCode returns the first one declared,
     * so "OS" resolves to ADD_TO_OUTPUT. Only their numbers and types tell them apart.
     */
    ADD_TO_OUTPUT("OS", 1000, FieldType.TEXT_TO_OUTPUT),
    ADD_OPENURL_TO_OUTPUT("OS", 1001, FieldType.OPENURL_TO_OUTPUT);
    
    public static final Set<Field> TITLE_FIELDS = EnumSet.of(TITLE_PRIMARY, TITLE_SECONDARY, TITLE_TERTIARY);
    /**
     * EnumSet iterates in declaration order, so this yields A1, A2, A3 and then A4, A5, following
     * where each constant is declared.
     */
    public static final Set<Field> AUTHORS_FIELDS = EnumSet.of(AUTHORS_PRIMARY, AUTHORS_SECONDARY, AUTHORS_TERTIARY, AUTHORS_QUATERNARY, AUTHORS_QUINARY);
    public static final Set<Field> APA_ELECTRONIC_FIELDS = EnumSet.of(Field.RETRIEVED_DATE, Field.DATABASE, Field.DATA_SOURCE, Field.LINKS);
    
    /**
     * code is what valueOfCode matches, ignoring case, and number is what valueOf(int) matches;
     * neither lookup uses ordinal().
     */
    private String code;
    private int number;
    private FieldType type;
    
    private Field(String code, int number, FieldType type) {
        this.code = code;
        this.number = number;
        this.type = type;
    }

    public String getCode() {
        return this.code;
    }

    public int getNumber() {
        return number;
    }

    public FieldType getType() {
        return type;
    }
    
    /**
     * Produces a form such as TITLE_PRIMARY(T1#8):RICH_TEXT_FIELD, combining the name, code,
     * number and type name.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.name()).append("(").append(this.code).append("#").append(number).append(")")
            .append(":").append(this.type.name());
        return sb.toString();
    }
    
    /**
     * Overloads the implicit valueOf(String). A number with no constant, such as 2, throws
     * IllegalArgumentException rather than returning null.
     */
    public static Field valueOf(int number) {
        for (Field f : values()) {
            if (f.number == number) {
                return f;
            }
        }
        throw new IllegalArgumentException("No enum found for number: " + number);
    }
    
    /**
     * Ignores case, so "t1" gives TITLE_PRIMARY; a null code matches nothing and throws
     * IllegalArgumentException.
     */
    public static Field valueOfCode(String code) {
        for (Field f : values()) {
            if (f.code.equalsIgnoreCase(code)) {
                return f;
            }
        }
        throw new IllegalArgumentException("No enum found for code: " + code);
    }
    
}
