/*
 * Stores the options for an author list, read from XML: how many names to keep, the phrase and
 * font style used for the rest, the text for anonymous works, three kinds of separator, preceding
 * and following texts, and separate sub-formats for the first and the remaining authors. xmlInit
 * fills the fields from the named children of a JDOM element. copy duplicates the settings and
 * gives the copy its own sub-format objects. toString prints each field on its own line under a
 * chosen indent.
 */
package com.telrira.formatter.outputstyle;

import com.telrira.formatter.Field;
import com.telrira.formatter.FontStyle;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.jdom2.Element;

public class AuthorFormat {

    /**
     * Parsed with BooleanUtils.toBoolean, so a missing or unrecognised IncludeAll text leaves this
     * false; followedByLastAuth is read the same way.
     */
    private boolean includeAll;
    /**
     * This and includeFirst come from NumberUtils.toInt, which yields 0 when the element is absent
     * or not a whole number, so 0 may mean unset as well as an explicit zero.
     */
    private int moreThanNames;
    private int includeFirst;
    /**
     * Read from the Phrase child of AbbrevRestWith; like the font style below, it stays null on a
     * fresh object when AbbrevRestWith is absent.
     */
    private String abbrevRestWithPhrase;
    /**
     * Built only when AbbrevRestWith has a FontStyle child; copy shares this same instance rather
     * than building a new one.
     */
    private FontStyle abbrevRestWithFontStyle;
    private boolean followedByLastAuth;
    private String anonymous;
    /**
     * Assigned only when IfAnonReplaceWith parses to a non-negative number; a missing element
     * parses as 0 and still passes that check.
     */
    private Field ifAnonReplaceWith;
    private String sepIfExactlyTwo;
    private String sepBetween;
    private String sepBeforeLast;
    /**
     * Each sub-format is created only if its element exists, so either may be null and callers
     * must check before using it.
     */
    private AuthorSubFormat firstAuthorFormat;
    private AuthorSubFormat otherAuthorsFormat;

    /**
     * These four texts, like the separators, are plain getChildText results and are null when
     * their elements are missing.
     */
    private String oneAuthPreceding;
    private String oneAuthFollowing;
    private String authPreceding;
    private String authFollowing;

    public boolean getIncludeAll() {
        return includeAll;
    }

    public void setIncludeAll(boolean includeAll) {
        this.includeAll = includeAll;
    }

    public int getMoreThanNames() {
        return moreThanNames;
    }

    public void setMoreThanNames(int moreThanNames) {
        this.moreThanNames = moreThanNames;
    }

    public int getIncludeFirst() {
        return includeFirst;
    }

    public void setIncludeFirst(int includeFirst) {
        this.includeFirst = includeFirst;
    }

    public String getAbbrevRestWithPhrase() {
        return abbrevRestWithPhrase;
    }

    public void setAbbrevRestWithPhrase(String abbrevRestWithPhrase) {
        this.abbrevRestWithPhrase = abbrevRestWithPhrase;
    }

    public FontStyle getAbbrevRestWithFontStyle() {
        return abbrevRestWithFontStyle;
    }

    public void setAbbrevRestWithFontStyle(FontStyle abbrevRestWithFontStyle) {
        this.abbrevRestWithFontStyle = abbrevRestWithFontStyle;
    }

    public boolean isFollowedByLastAuth() {
        return followedByLastAuth;
    }

    public void setFollowedByLastAuth(boolean followedByLastAuth) {
        this.followedByLastAuth = followedByLastAuth;
    }

    public String getAnonymous() {
        return anonymous;
    }

    public void setAnonymous(String anonymous) {
        this.anonymous = anonymous;
    }

    public Field getIfAnonReplaceWith() {
        return ifAnonReplaceWith;
    }

    public void setIfAnonReplaceWith(Field ifAnonReplaceWith) {
        this.ifAnonReplaceWith = ifAnonReplaceWith;
    }

    public String getSepIfExactlyTwo() {
        return sepIfExactlyTwo;
    }

    public void setSepIfExactlyTwo(String sepIfExactlyTwo) {
        this.sepIfExactlyTwo = sepIfExactlyTwo;
    }

    public String getSepBetween() {
        return sepBetween;
    }

    public void setSepBetween(String sepBetween) {
        this.sepBetween = sepBetween;
    }

    public String getSepBeforeLast() {
        return sepBeforeLast;
    }

    public void setSepBeforeLast(String sepBeforeLast) {
        this.sepBeforeLast = sepBeforeLast;
    }

    public AuthorSubFormat getFirstAuthorFormat() {
        return firstAuthorFormat;
    }

    public void setFirstAuthorFormat(AuthorSubFormat firstAuthorFormat) {
        this.firstAuthorFormat = firstAuthorFormat;
    }

    public AuthorSubFormat getOtherAuthorsFormat() {
        return otherAuthorsFormat;
    }

    public void setOtherAuthorsFormat(AuthorSubFormat otherAuthorsFormat) {
        this.otherAuthorsFormat = otherAuthorsFormat;
    }

    public String getOneAuthPreceding() {
        return oneAuthPreceding;
    }

    public void setOneAuthPreceding(String oneAuthPreceding) {
        this.oneAuthPreceding = oneAuthPreceding;
    }

    public String getOneAuthFollowing() {
        return oneAuthFollowing;
    }

    public void setOneAuthFollowing(String oneAuthFollowing) {
        this.oneAuthFollowing = oneAuthFollowing;
    }

    public String getAuthPreceding() {
        return authPreceding;
    }

    public void setAuthPreceding(String authPreceding) {
        this.authPreceding = authPreceding;
    }

    public String getAuthFollowing() {
        return authFollowing;
    }

    public void setAuthFollowing(String authFollowing) {
        this.authFollowing = authFollowing;
    }

    /**
     * Reads every setting from the children of xml in one pass. The fields behind a null or index
     * check are assigned only when their element is present, so on a reused object they keep
     * whatever they held before; on a new object they stay null. The other fields are always
     * overwritten, with null, false or 0 when their element is absent.
     */
    public void xmlInit(Element xml) {
        includeAll = BooleanUtils.toBoolean(xml.getChildText("IncludeAll"));
        moreThanNames = NumberUtils.toInt(xml.getChildText("MoreThanNames"));
        includeFirst = NumberUtils.toInt(xml.getChildText("IncludeFirst"));
        // AbbrevRestWith groups the phrase and its font style; neither is read unless the group is
        // present.
        Element abbrevRestWith = xml.getChild("AbbrevRestWith");
        if (abbrevRestWith != null) {
            abbrevRestWithPhrase = abbrevRestWith.getChildText("Phrase");
            Element fontStyleXML = abbrevRestWith.getChild("FontStyle");
            if (fontStyleXML != null) {
                abbrevRestWithFontStyle = new FontStyle();
                abbrevRestWithFontStyle.xmlInit(fontStyleXML);
            }
        }
        followedByLastAuth = BooleanUtils.toBoolean(xml.getChildText("FollowedByLastAuth"));
        anonymous = xml.getChildText("Anonymous");
        // Example: with IfAnonReplaceWith absent, toInt(null) gives 0, so Field.valueOf(0) is
        // still called; only a negative value such as -1 skips the lookup and leaves the field
        // unchanged.
        int anonReplaceWithIndex = NumberUtils.toInt(xml.getChildText("IfAnonReplaceWith"));
        if (anonReplaceWithIndex > -1) {
            ifAnonReplaceWith = Field.valueOf(anonReplaceWithIndex);
        }
        sepIfExactlyTwo = xml.getChildText("SepIfExactlyTwo");
        sepBetween = xml.getChildText("SepBetween");
        sepBeforeLast = xml.getChildText("SepBeforeLast");
        Element firstAuthorXML = xml.getChild("FirstAuthor");
        if (firstAuthorXML != null) {
            firstAuthorFormat = new AuthorSubFormat();
            firstAuthorFormat.xmlInit(firstAuthorXML);
        }
        Element otherAuthorsXML = xml.getChild("OtherAuthors");
        if (otherAuthorsXML != null) {
            otherAuthorsFormat = new AuthorSubFormat();
            otherAuthorsFormat.xmlInit(otherAuthorsXML);
        }
        oneAuthPreceding = xml.getChildText("OneAuthPreceding");
        oneAuthFollowing = xml.getChildText("OneAuthFollowing");
        authPreceding = xml.getChildText("AuthPreceding");
        authFollowing = xml.getChildText("AuthFollowing");
    }

    /**
     * Strings, booleans, ints and the Field value are assigned directly. Both AuthorSubFormat
     * objects are rebuilt through their own copy, so setter calls on them do not reach the
     * original. abbrevRestWithFontStyle refers to the same object in both.
     */
    public AuthorFormat copy() {
        AuthorFormat copy = new AuthorFormat();
        copy.includeAll = this.includeAll;
        copy.moreThanNames = this.moreThanNames;
        copy.includeFirst = this.includeFirst;
        copy.abbrevRestWithPhrase = this.abbrevRestWithPhrase;
        copy.abbrevRestWithFontStyle = this.abbrevRestWithFontStyle;
        copy.followedByLastAuth = this.followedByLastAuth;
        copy.anonymous = this.anonymous;
        copy.ifAnonReplaceWith = this.ifAnonReplaceWith;
        copy.sepIfExactlyTwo = this.sepIfExactlyTwo;
        copy.sepBetween = this.sepBetween;
        copy.sepBeforeLast = this.sepBeforeLast;
        // Null sub-formats stay null instead of being copied, which matches the case where xmlInit
        // found no element.
        copy.firstAuthorFormat = this.firstAuthorFormat == null ? null : this.firstAuthorFormat.copy();
        copy.otherAuthorsFormat = this.otherAuthorsFormat == null ? null : this.otherAuthorsFormat.copy();
        copy.oneAuthPreceding = this.oneAuthPreceding;
        copy.oneAuthFollowing = this.oneAuthFollowing;
        copy.authPreceding = this.authPreceding;
        copy.authFollowing = this.authFollowing;
        return copy;
    }

    @Override
    public String toString() {
        // Delegates with indent 0, which still puts one tab before each field line and before the
        // closing brace.
        return toString(0);
    }

    public String toString(int indent) {
        // Field lines and the closing brace use indent + 1 tabs, while the opening brace gets no
        // indent. Example: indent 2 puts three tabs before each name and before the closing brace.
        // Sub-formats are printed on one line through their own toString.
        String indentString = StringUtils.repeat("\t", indent + 1);
        StringBuilder sb = new StringBuilder();
        sb.append("{\n")
            .append(indentString).append("includeAll: ").append(includeAll).append('\n')
            .append(indentString).append("moreThanNames: ").append(moreThanNames).append('\n')
            .append(indentString).append("includeFirst: ").append(includeFirst).append('\n')
            .append(indentString).append("abbrevRestWithPhrase: ").append(abbrevRestWithPhrase).append('\n')
            .append(indentString).append("abbrevRestWithFontStyle: ").append(abbrevRestWithFontStyle).append('\n')
            .append(indentString).append("followedByLastAuth: ").append(followedByLastAuth).append('\n')
            .append(indentString).append("anonymous: ").append(anonymous).append('\n')
            .append(indentString).append("ifAnonReplaceWith: ").append(ifAnonReplaceWith).append('\n')
            .append(indentString).append("sepIfExactlyTwo: ").append(sepIfExactlyTwo).append('\n')
            .append(indentString).append("sepBetween: ").append(sepBetween).append('\n')
            .append(indentString).append("sepBeforeLast: ").append(sepBeforeLast).append('\n')
            .append(indentString).append("firstAuthorFormat: ").append(firstAuthorFormat).append('\n')
            .append(indentString).append("otherAuthorsFormat: ").append(otherAuthorsFormat).append('\n')
            .append(indentString).append("oneAuthPreceding: ").append(oneAuthPreceding).append('\n')
            .append(indentString).append("oneAuthFollowing: ").append(oneAuthFollowing).append('\n')
            .append(indentString).append("authPreceding: ").append(authPreceding).append('\n')
            .append(indentString).append("authFollowing: ").append(authFollowing).append('\n')
            .append(indentString).append('}');
        return sb.toString();
    }
}
