/*
 * Renders the author list of a reference as formatted text for citations, footnotes or the
 * reference list. format first picks an AuthorFormat and an author list, both of which can change
 * for repeated non-consecutive footnotes. appendAuthors then writes the names with their
 * separators and truncation phrase. Each name goes through formatAuthor, which parses strings of
 * the form last, first-middle, other into a Name, applies case and a name order, and renders first
 * and middle names through formatFirstMiddle. With no authors the field prints the anonymous text
 * or is replaced by another field, which is then added to the context's skip set.
 */
package com.telrira.formatter.fieldformat;

import com.telrira.formatter.DocumentSection;
import com.telrira.formatter.Field;
import com.telrira.formatter.Reference;
import com.telrira.formatter.RepeatStatus;
import com.telrira.formatter.outputstyle.AuthorCase;
import com.telrira.formatter.outputstyle.AuthorFormat;
import com.telrira.formatter.outputstyle.AuthorSubFormat;
import com.telrira.formatter.outputstyle.CitationStyle;
import com.telrira.formatter.outputstyle.FieldFormat;
import com.telrira.formatter.outputstyle.NameOrderAndFormat;
import com.telrira.formatter.outputstyle.RefFormat;
import com.telrira.formatter.outputstyle.SpecialCiteHandling;
import com.telrira.formatter.text.FormattedText;
import com.evsalia.util.UTFUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class AuthorFieldFormatter extends FieldFormatter {

    @Override
    public FormattedText format(Reference reference, FieldFormat fieldFormat, FieldFormatContext context) {
        FormattedText formattedText = new FormattedText(fieldFormat.getFontStyle());
        AuthorFormat authorFormat = getAuthorFormat(reference, fieldFormat, context);
        List<String> authors = getAuthors(reference, fieldFormat, context);
        boolean addPrecedingAndFollowingText = true;
        // A null or empty author list counts as anonymous.
        if (authors != null && !authors.isEmpty()) {
            appendAuthors(authorFormat, authors, formattedText, context);
        } else { // Anonymous
            if (authorFormat.getIfAnonReplaceWith() == null) {
                formattedText.append(authorFormat.getAnonymous());
            } else {
                // The replacement field is looked up in the footnote format for footnote-only
                // styles and in the reference-list format otherwise; if none is found, the text
                // stays empty but still gets this field's preceding and following text.
                FieldFormat replaceWithFieldFormat = getReplaceWithFieldFormat(reference,
                        authorFormat.getIfAnonReplaceWith(), context);
                if (replaceWithFieldFormat != null) {
                    // The replacement field is recorded in the context's skip set, and its own
                    // formatted output is returned without this field's preceding and following
                    // text.
                    context.addSkipField(replaceWithFieldFormat.getField());
                    formattedText = replaceWithFieldFormat.format(reference, context);
                    addPrecedingAndFollowingText = false;
                }
            }
        }
        if (addPrecedingAndFollowingText) {
            addPrecedingAndFollowingText(formattedText, fieldFormat, context);
        }
        return formattedText;
    }

    private AuthorFormat getAuthorFormat(Reference reference, FieldFormat fieldFormat, FieldFormatContext context) {
        AuthorFormat authorFormat = null;
        // Precedence: a reference's disambiguation format wins in citations; repeated
        // non-consecutive footnotes with the last-name-only option get a copy switched to LAST
        // order for the first and the other authors; otherwise the field's own format is used.
        if (context.getSection() == DocumentSection.CITATION && reference.getDisambiguateAuthorFormat() != null) {
            authorFormat = reference.getDisambiguateAuthorFormat();
        } else if (context.getSection() == DocumentSection.FOOTNOTE
                && context.getRepeatStatus() == RepeatStatus.REPEATED_NOT_CONSECUTIVE
                && context.getFootNoteFormat().getRepeatNotConLastnameOnly()) {
            // The name order is changed on the result of copy(), not on the style's own
            // AuthorFormat.
            authorFormat = fieldFormat.getAuthorFormat().copy();
            authorFormat.getFirstAuthorFormat().setNameOrderAndFormat(NameOrderAndFormat.LAST);
            authorFormat.getOtherAuthorsFormat().setNameOrderAndFormat(NameOrderAndFormat.LAST);
        } else {
            authorFormat = fieldFormat.getAuthorFormat();
        }
        return authorFormat;
    }
    
    private List<String> getAuthors(Reference reference, FieldFormat fieldFormat, FieldFormatContext context) {
        List<String> authors = null;
        if (context.getSection() == DocumentSection.FOOTNOTE
                && context.getRepeatStatus() == RepeatStatus.REPEATED_NOT_CONSECUTIVE
                && context.getFootNoteFormat().getRepeatNotConListFirstAuthOnly()) {
            // With the first-author-only option, the list holds just the single value from
            // getFieldValue.
            authors = new ArrayList<String>();
            authors.add(reference.getFieldValue(fieldFormat.getField()));
        } else {
            authors = reference.getFieldValues(fieldFormat.getField());
        }
        return authors;
    }

    private FieldFormat getReplaceWithFieldFormat(Reference reference, Field ifAnonReplaceWith,
            FieldFormatContext context) {
        RefFormat refFormat;
        if (context.getOutputStyle().getCiteStyle() == CitationStyle.FOOTNOTE_ONLY) {
            refFormat = RefFormat.select(reference, DocumentSection.FOOTNOTE, context.getOutputStyle());
        } else {
            refFormat = RefFormat.select(reference, DocumentSection.REFLIST, context.getOutputStyle());
        }
        FieldFormat replaceWithFieldFormat = FieldFormat.select(ifAnonReplaceWith, refFormat);
        return replaceWithFieldFormat;
    }

    private void appendAuthors(AuthorFormat authorFormat, List<String> authors, FormattedText formattedText,
            FieldFormatContext context) {
        // max is how many names are printed before the truncation phrase; for example, 8 authors
        // with includeAll false, moreThanNames 6 and includeFirst 3 gives max 3.
        int max = authors.size();
        int moreThanNames = authorFormat.getMoreThanNames();
        if (!authorFormat.getIncludeAll() && max > moreThanNames) {
            max = authorFormat.getIncludeFirst();
        }
        // For APA, a repeated reference with three or more authors in a citation is cut to the
        // first author; the null check covers contexts built without a repeat status.
        if (context.getCitationFormat().getSpecialCiteHandling() == SpecialCiteHandling.APA
                && context.getRepeatStatus() != null
                && context.getRepeatStatus().isRepeated() && authors.size() > 2
                && context.getSection() == DocumentSection.CITATION) {
            max = 1;
        }
        if (max == 1) {
            formattedText.append(authorFormat.getOneAuthPreceding());
        } else {
            formattedText.append(authorFormat.getAuthPreceding());
        }
        AuthorSubFormat firstFormat = authorFormat.getFirstAuthorFormat();
        AuthorSubFormat othersFormat = authorFormat.getOtherAuthorsFormat();
        // Exactly two authors are always both printed, joined by the two-author separator,
        // whatever max is.
        if (authors.size() == 2) {
            formattedText.append(formatAuthor(0, firstFormat, authors));
            formattedText.append(authorFormat.getSepIfExactlyTwo(), true);
            formattedText.append(formatAuthor(1, othersFormat, authors));
        } else {
            formattedText.append(formatAuthor(0, firstFormat, authors));
            if (max > 1) {
                // The loop writes the middle names, and the last printed name gets the before-last
                // separator only when nothing is cut off. Trace for 8 authors and max 3: name 0,
                // between, name 1, between, name 2, then the abbreviation phrase; for 3 authors
                // and max 3, the final separator is the before-last one.
                for (int i = 1; i < max - 1; i++) {
                    formattedText.append(authorFormat.getSepBetween(), true);
                    formattedText.append(formatAuthor(i, othersFormat, authors));
                }
                if (max < authors.size()) {
                    formattedText.append(authorFormat.getSepBetween(), true);
                } else {
                    formattedText.append(authorFormat.getSepBeforeLast(), true);
                }
                formattedText.append(formatAuthor(max - 1, othersFormat, authors));
            }
            // When names were cut off, the phrase follows, optionally with the final author of the
            // full list.
            if (max < authors.size()) {
                formattedText.append(authorFormat.getAbbrevRestWithPhrase(), authorFormat.getAbbrevRestWithFontStyle(),
                        true);
                if (authorFormat.isFollowedByLastAuth()) {
                    formattedText.append(formatAuthor(authors.size() - 1, othersFormat, authors));
                }
            }
        }
        if (max == 1) {
            formattedText.append(authorFormat.getOneAuthFollowing(), true);
        } else {
            formattedText.append(authorFormat.getAuthFollowing(), true);
        }
    }

    /**
     * Strings with fewer than two or more than three comma parts, or more than four
     * space-separated tokens, are printed as given, uppercased only for the entire-name case;
     * split drops trailing empty strings, so "Doe," has one part. Example: "Doe, Jane Q., Jr."
     * parses to last Doe, first-middles Jane and Q, and other " Jr.", and
     * LAST_COMA_SPACE_FIRST_MIDDLE with FIRST_MIDDLE initials gives "Doe, Jane Q., Jr.".
     */
    FormattedText formatAuthor(int index, AuthorSubFormat subFormat, List<String> authors) {
        String author = authors.get(index);
        String[] commaSplit = author.split(",");
        String[] spaceSplit = author.split(" ");
        if (commaSplit.length < 2 || commaSplit.length > 3 || spaceSplit.length > 4) { // No reformatting
            if (subFormat.getCase() == AuthorCase.UPPERCASE_ENTIER_NAME) {
                author = author.toUpperCase();
            }
            return new FormattedText(author);
        } else {
            Name name = Name.parse(author);
            adjustCase(subFormat, name);
            FormattedText formattedText = new FormattedText();
            // other is appended untrimmed in the last-first orders, keeping the space left after
            // its comma, but trimmed in FIRST_MIDDLE_LAST; LAST drops the first, middle and other
            // parts.
            switch (subFormat.getNameOrderAndFormat()) {
                case FIRST_MIDDLE_LAST:
                    // Here the separator comes after the initials so that the last name follows a
                    // space; nothing is added when there are no first or middle names.
                    formatFirstMiddle(name, subFormat, " ", formattedText);
                    formattedText.append(name.last);
                    if (StringUtils.isNotEmpty(name.other)) {
                        formattedText.append(" ", true);
                        formattedText.append(name.other.trim());
                    }
                    break;
                case LAST_COMA_FIRST_MIDDLE:
                    formattedText.append(name.last);
                    formatFirstMiddle(",", name, subFormat, formattedText);
                    if (StringUtils.isNotEmpty(name.other)) {
                        formattedText.append(",", true);
                        formattedText.append(name.other);
                    }
                    break;
                case LAST_FIRST_MIDDLE:
                    formattedText.append(name.last);
                    formatFirstMiddle(" ", name, subFormat, formattedText);
                    if (StringUtils.isNotEmpty(name.other)) {
                        formattedText.append(",", true);
                        formattedText.append(name.other);
                    }
                    break;
                case LAST:
                    formattedText.append(name.last);
                    break;
                case LAST_COMA_SPACE_FIRST_MIDDLE:
                    formattedText.append(name.last);
                    formatFirstMiddle(", ", name, subFormat, formattedText);
                    if (StringUtils.isNotEmpty(name.other)) {
                        formattedText.append(",", true);
                        formattedText.append(name.other);
                    }
                    break;
            }
            return formattedText;
        }
    }

    private void formatFirstMiddle(String pre, Name name, AuthorSubFormat subFormat, FormattedText formattedText) {
        formatFirstMiddle(pre, name, subFormat, null, formattedText);
    }

    private void formatFirstMiddle(Name name, AuthorSubFormat subFormat, String post, FormattedText formattedText) {
        formatFirstMiddle(null, name, subFormat, post, formattedText);
    }

    private void formatFirstMiddle(String pre, Name name, AuthorSubFormat subFormat, String post,
            FormattedText formattedText) {
        // With no first or middle names, neither pre nor post is written, so no stray separator
        // appears.
        if (name.firstMiddles.isEmpty()) {
            return;
        }
        if (pre != null) {
            formattedText.append(pre, true);
        }
        boolean first = true;
        switch (subFormat.getInitialFormats()) {
            // FIRST_MIDDLE keeps every part in full, while FIRST_M_DOT keeps only the first in
            // full and cuts later ones to one character; in both, a dot is added after a part
            // whose UTFUtils.utfLength is 1.
            case FIRST_MIDDLE:
                for (String firstMiddle : name.firstMiddles) {
                    if (first) {
                        first = false;
                    } else {
                        formattedText.append(' ', true);
                    }
                    formattedText.append(firstMiddle);
                    if (UTFUtils.utfLength(firstMiddle) == 1) {
                        formattedText.append('.');
                    }
                }
                break;
            case FIRST_M_DOT:
                for (String firstMiddle : name.firstMiddles) {
                    if (first) {
                        first = false;
                    } else {
                        formattedText.append(' ', true);
                        firstMiddle = String.valueOf(firstMiddle.charAt(0));
                    }
                    formattedText.append(firstMiddle);
                    if (UTFUtils.utfLength(firstMiddle) == 1) {
                        formattedText.append('.');
                    }
                }
                break;
            // These remaining formats use only the first char of each part: the two dot formats
            // add a dot when UTFUtils.utfLength of that code point is 1, and F_SPACE_M and FM add
            // none.
            case F_DOT_SPACE_M_DOT: // a. b.
                for (String firstMiddle : name.firstMiddles) {
                    if (first) {
                        first = false;
                    } else {
                        formattedText.append(' ');
                    }
                    formattedText.append(firstMiddle.charAt(0));
                    if (UTFUtils.utfLength(firstMiddle.codePointAt(0)) == 1) {
                        formattedText.append('.');
                    }
                }
                break;
            case F_DOT_M_DOT: // a.b.
                for (String firstMiddle : name.firstMiddles) {
                    formattedText.append(firstMiddle.charAt(0));
                    if (UTFUtils.utfLength(firstMiddle.codePointAt(0)) == 1) {
                        formattedText.append('.');
                    }
                }
                break;
            case F_SPACE_M: // a b
                for (String firstMiddle : name.firstMiddles) {
                    if (first) {
                        first = false;
                    } else {
                        formattedText.append(' ', true);
                    }
                    formattedText.append(firstMiddle.charAt(0));
                }
                break;
            case FM: // ab
                for (String firstMiddle : name.firstMiddles) {
                    formattedText.append(firstMiddle.charAt(0));
                }
                break;
        }
        if (post != null) {
            formattedText.append(post, true);
        }
    }

    private void adjustCase(AuthorSubFormat subFormat, Name name) {
        // The last name is uppercased for both uppercase cases, and the first and middle names
        // only for the entire-name case; other is never changed here.
        if (subFormat.getCase() == AuthorCase.UPPERCASE_LAST_NAME
                || subFormat.getCase() == AuthorCase.UPPERCASE_ENTIER_NAME) {
            name.last = name.last.toUpperCase();           
        }
        if (subFormat.getCase() == AuthorCase.UPPERCASE_ENTIER_NAME) {
            List<String> upperCased = new ArrayList<String>();
            for (String firstMiddle : name.firstMiddles) {
                upperCased.add(firstMiddle.toUpperCase());
            }
            name.firstMiddles = upperCased;
        }
    }

    static class Name {
        String last;
        List<String> firstMiddles = new ArrayList<String>();
        String other;

        /**
         * Splits on commas: the first part, trimmed, is the last name, the second holds the first
         * and middle names, the third is kept untrimmed as other, and any further parts are
         * ignored.
         */
        static Name parse(String value) {
            Name name = new Name();
            String[] parts = value.split(",");
            // A string made only of commas splits into an empty array, which leaves an empty last
            // name.
            if (parts.length > 0) {
                name.last = parts[0].trim();
            } else {
                name.last = "";
            }
            if (parts.length > 1) {
                // Collapsing ". " to "." before splitting on dots and spaces makes "J. Q." and
                // "J.Q." both give [J, Q]; empty pieces are dropped.
                String firstMiddle = parts[1].replaceAll("\\. ", "\\.").trim();
                String[] firstMiddleParts = firstMiddle.split("\\.| ");
                for (String firstMiddlePart : firstMiddleParts) {
                    String trimmed = firstMiddlePart.trim();
                    if (!StringUtils.isEmpty(trimmed)) {
                        name.firstMiddles.add(trimmed);
                    }
                }
            }
            if (parts.length > 2) {
                name.other = parts[2];
            }
            return name;
        }
    }
}
