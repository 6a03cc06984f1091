/*
 * Sets apart author/year citations that would otherwise print identically, working on references
 * in sorted order. For APA citation formats it first gives some references their own AuthorFormat
 * copy. That copy either spells out the first author's given names or lists more authors. It then
 * groups references by formatted author text plus publication year and gives each member of a
 * group of two or more a year suffix index. Results are stored on each Reference through
 * setDisambiguateAuthorFormat and setYearDisambiguateSuffix.
 */
package com.telrira.formatter;

import com.telrira.formatter.fieldformat.FieldFormatContext;
import com.telrira.formatter.outputstyle.AuthorFormat;
import com.telrira.formatter.outputstyle.CitationStyle;
import com.telrira.formatter.outputstyle.FieldFormat;
import com.telrira.formatter.outputstyle.InitialFormats;
import com.telrira.formatter.outputstyle.NameOrderAndFormat;
import com.telrira.formatter.outputstyle.OutputStyle;
import com.telrira.formatter.outputstyle.RefFormat;
import com.telrira.formatter.outputstyle.SpecialCiteHandling;
import com.telrira.formatter.sort.collate.ValueCollator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

/*
Disambiguation of citations that would otherwise format identically:
1) For APA styles, first authors sharing a last name get their first names and middle initials shown
2) For APA styles, more authors are listed where references share an author/year citation
3) Remaining author/year duplicates get a, b, c... suffixes to their years
 */
public class ReferenceDisambiguator {


    /**
     * Footnote-only styles and numbered citation formats return at once. The grouping is built
     * only after the APA step has run, and each group keeps the input order. Within a group the
     * first reference therefore gets suffix 0 ("a"), the next 1 ("b"), and so on.
     */
    public static void disambiguate(List<Reference> sortedReferences, OutputStyle outputStyle) {
        if (outputStyle.getCiteStyle() == CitationStyle.FOOTNOTE_ONLY || outputStyle.getCitationFormat().getUsesNumbers()) {
            // We don't bother to disambiguate for these cases
            return;
        }

        if (outputStyle.getCitationFormat().getSpecialCiteHandling() == SpecialCiteHandling.APA) {
            disambiguateUsingAuthorFormating(sortedReferences, outputStyle);
        }

        // we fall back to disambiguating using the yearDisambiguateSuffix property
        Map<String, List<Reference>> authYearRefs = buildAuthYearRefsMap(sortedReferences, outputStyle);

        for (List<Reference> refs : authYearRefs.values()) {
            if (refs.size() == 1) {
                continue;
            }
            // The char counter starts at 0 and widens to int when passed to
            // setYearDisambiguateSuffix.
            char yearSuffix = 0;
            for (Reference ref : refs) {
                ref.setYearDisambiguateSuffix(yearSuffix++);
                // Drops any PUBYEAR collation key cached for this reference, so none stays from
                // before the suffix was set.
                ref.removeCollationKey(ValueCollator.PUBYEAR);
            }
        }
    }

    /**
     * Runs two passes. First, a reference whose first author shares a last name with a
     * differently-initialed first author elsewhere gets that author shown first/middle/last with
     * F. M. initials. Second, within each author/year group, a reference with more than
     * getMoreThanNames authors gets includeFirst set one past the number of leading authors it
     * shares with a neighbour. It gets includeAll instead when every author matches.
     */
    private static void disambiguateUsingAuthorFormating(List<Reference> sortedReferences, OutputStyle outputStyle) {

        // Initially just format first author last names
        Set<String> dupeLastNames = findDupeLastNames(sortedReferences);
        for (Reference ref : sortedReferences) {
            List<String> authors = ref.getFieldValues(Field.AUTHORS_PRIMARY);
            if (authors == null) {
                continue;
            }
            RefFormat refFormat = RefFormat.select(ref, DocumentSection.CITATION, outputStyle);
            FieldFormat authorFieldFormat = FieldFormat.select(Field.AUTHORS_PRIMARY, refFormat);
            // The last name is the text before the first comma, uppercased, which matches how
            // findDupeLastNames builds its keys.
            String firstLastName = authors.get(0).split(",")[0].toUpperCase();
            if (authorFieldFormat != null && dupeLastNames.contains(firstLastName)) {
                // Changes go to the object returned by copy(), not to the style's own AuthorFormat
                // instance.
                AuthorFormat disambiguateAF = authorFieldFormat.getAuthorFormat().copy();
                disambiguateAF.getFirstAuthorFormat().setNameOrderAndFormat(NameOrderAndFormat.FIRST_MIDDLE_LAST);
                disambiguateAF.getFirstAuthorFormat().setInitialFormats(InitialFormats.F_DOT_SPACE_M_DOT);
                ref.setDisambiguateAuthorFormat(disambiguateAF);
            }
        }

        // Alter the author format as needed
        Map<String, List<Reference>> authYearRefs = buildAuthYearRefsMap(sortedReferences, outputStyle);

        for (List<Reference> refs : authYearRefs.values()) {
            if (refs.size() == 1) {
                continue;
            }
            for (int i = 0; i < refs.size(); i++) {
                Reference ref = refs.get(i);
                // An AuthorFormat set in the first pass is picked up here and modified further
                // rather than replaced.
                List<String> authors = ref.getFieldValues(Field.AUTHORS_PRIMARY);
                if (authors == null) {
                    continue;
                }
                RefFormat refFormat = RefFormat.select(ref, DocumentSection.CITATION, outputStyle);
                FieldFormat authorFieldFormat = FieldFormat.select(Field.AUTHORS_PRIMARY, refFormat);
                AuthorFormat disambiguateAF = ref.getDisambiguateAuthorFormat();
                int matchingCount = 0;
                // Only references with more authors than getMoreThanNames are adjusted here.
                // Example: authors [A, B, C, D] against a previous [A, B, X] match 2 leading
                // names, so includeFirst becomes 3. A next reference [A, Y] matches 1, which is
                // not above 3, so 3 stays.
                if (authors.size() > authorFieldFormat.getAuthorFormat().getMoreThanNames()) {
                    if (i > 0) {
                        matchingCount = findMatchingCount(authors, refs.get(i - 1));
                        if (matchingCount < authors.size()) {
                            if (disambiguateAF == null) {
                                disambiguateAF = authorFieldFormat.getAuthorFormat().copy();
                            }
                            disambiguateAF.setIncludeFirst(matchingCount + 1);
                        }
                    }
                    if (i + 1 < refs.size()) {
                        matchingCount = findMatchingCount(authors, refs.get(i + 1));
                        // The next neighbour sets includeFirst when none is set yet, and otherwise
                        // only raises it. A full match sets nothing here.
                        if ((disambiguateAF == null || matchingCount > disambiguateAF.getIncludeFirst()) && matchingCount < authors.size()) {
                            if (disambiguateAF == null) {
                                disambiguateAF = authorFieldFormat.getAuthorFormat().copy();
                            }
                            disambiguateAF.setIncludeFirst(matchingCount + 1);
                        }
                    }
                }

                // matchingCount now holds the count against the next reference when there is one,
                // and otherwise against the previous one. When every author matches and nothing
                // has been set yet, the whole list is shown if the previous reference was itself
                // altered.
                if (disambiguateAF == null && matchingCount == authors.size() && i > 0 && refs.get(i - 1).getDisambiguateAuthorFormat() != null) {
                    // all authors match and the preceding reference was altered, so list all authors
                    disambiguateAF = authorFieldFormat.getAuthorFormat().copy();
                    disambiguateAF.setIncludeAll(true);
                }

                if (disambiguateAF != null) {
                    // A full match means no leading subset of authors can separate the two
                    // references, so all authors are listed.
                    if (matchingCount == authors.size()) {
                        disambiguateAF.setIncludeAll(true);
                    }
                    ref.setDisambiguateAuthorFormat(disambiguateAF);
                }
            }
        }

    }

    /**
     * Returns the length of the common leading run of author strings, compared exactly: [A, B, C]
     * against [A, B, D] gives 2. A reference without authors gives 0.
     */
    private static int findMatchingCount(List<String> authors, Reference otherRef) {
        List<String> otherAuthors = otherRef.getFieldValues(Field.AUTHORS_PRIMARY);
        if (otherAuthors == null) {
            return 0;
        }
        int count = 0;
        while (count < Math.min(authors.size(), otherAuthors.size()) && authors.get(count).equals(otherAuthors.get(count))) {
            count++;
        }
        return count;
    }

    /**
     * The key is the citation-formatted author text followed by the raw PUB_YEAR value; a missing
     * year appends "null". References whose formatted author is empty are left out. The first
     * reference with no AUTHORS_PRIMARY format ends the scan, keeping only the groups built so
     * far. Each list keeps the input order.
     */
    private static Map<String, List<Reference>> buildAuthYearRefsMap(List<Reference> sortedReferences, OutputStyle outputStyle) {
        Map<String, List<Reference>> authYearRefs = new HashMap<>();
        FieldFormatContext context = new FieldFormatContext(DocumentSection.CITATION, outputStyle);
        for (Reference ref : sortedReferences) {
            RefFormat refFormat = RefFormat.select(ref, DocumentSection.CITATION, outputStyle);
            FieldFormat authorFieldFormat = FieldFormat.select(Field.AUTHORS_PRIMARY, refFormat);
            if (authorFieldFormat == null) {
                // The outputstyle isn't supported!
                break;
            }
            String pubyear = ref.getFieldValue(Field.PUB_YEAR);
            String author = authorFieldFormat.format(ref, context).toString();
            if (StringUtils.isEmpty(author)) {
                continue;
            }
            String authYear = author + pubyear;
            List<Reference> refs = authYearRefs.get(authYear);
            if (refs == null) {
                refs = new ArrayList<>();
                authYearRefs.put(authYear, refs);
            }
            refs.add(ref);
        }
        return authYearRefs;
    }

    /***
     * Finds all last names (found in the first author entry) with the same last name but multiple first names or initials.
     */
    static Set<String> findDupeLastNames(List<Reference> sortedReferences) {
        // Works on the uppercased first author. "Smith, John A." splits into SMITH and " JOHN A.",
        // whose words give the initials "J A", while "Smith, J." gives "J". Two distinct initial
        // strings make SMITH a duplicate. "Smith, John" and "Smith, J." both give "J", so they do
        // not.
        Map<String, Set<String>> lastNameInitials = new TreeMap<>();
        for (Reference ref : sortedReferences) {
            List<String> authors = ref.getFieldValues(Field.AUTHORS_PRIMARY);
            if (authors == null || authors.size() == 0) {
                continue;
            }
            String author = authors.get(0);
            String[] parts = author.toUpperCase().split(",");
            String lastName = parts[0];
            Set<String> initialSet = lastNameInitials.get(lastName);
            if (initialSet == null) {
                initialSet = new HashSet<>();
                lastNameInitials.put(lastName, initialSet);
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 1; i < parts.length; i++) {
                String part = parts[i];
                if (StringUtils.isEmpty(part)) {
                    continue;
                }
                // Splitting on dots and spaces leaves empty strings where a dot and a space meet;
                // these are skipped below.
                String[] names = part.split("\\.| ");
                for (String name : names) {
                    if (StringUtils.isEmpty(name)) {
                        continue;
                    }
                    if (sb.length() > 0) {
                        sb.append(' ');
                    }
                    sb.append(name.charAt(0));
                }
            }
            String initials = sb.toString().trim();
            initialSet.add(initials);
        }
        // now gather dupes
        Set<String> dupeLastNames = new TreeSet<>();
        for (Map.Entry<String, Set<String>> entry : lastNameInitials.entrySet()) {
            if (entry.getValue().size() > 1) {
                dupeLastNames.add(entry.getKey());
            }
        }
        return dupeLastNames;
    }

}
