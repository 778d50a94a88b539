/*
 * Picks the one local application that corresponds to a remote one. Every non-null local entry
 * must first carry a distinct positive id that fits in an int, or the result is null. When the
 * remote name is blank after trimming, matching is by id; otherwise it tries exact lowercased
 * names, then names stripped to letters and digits without a trailing .exe, then containment of
 * that stripped name, and the chosen tier must have exactly one hit.
 */
package com.belmera.cloud.utils;

import com.belmera.cloud.nvstream.http.NvApp;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public abstract class AmnGameMatcher {
    public static NvApp amnFindMatch(Iterable<NvApp> applications, NvApp remoteApp) {
        if (applications == null || remoteApp == null) {
            return null;
        }

        String expectedName = amnExactName(remoteApp.getAppName());
        String expectedId = amnValidId(remoteApp.getAppId());
        // In id mode expectedId may be null, and then no candidate can match.
        boolean byId = expectedName.isEmpty();
        String normalizedExpectedName = amnNormalizeName(expectedName);
        Set<String> seenIds = new HashSet<>();
        NvApp exactByName = null;
        NvApp normalizedExactByName = null;
        NvApp containsByName = null;
        NvApp byIdMatch = null;
        int exactNameMatches = 0;
        int normalizedExactNameMatches = 0;
        int containsNameMatches = 0;
        for (NvApp candidate : applications) {
            if (candidate == null) {
                continue;
            }
            String candidateId = amnValidId(candidate.getAppId());
            if (candidateId == null || !seenIds.add(candidateId)) {
                // Fail closed if the live list itself cannot prove a
                // strict 1:1 mapping between local numeric identifiers
                // and server-advertised application names.
                return null;
            }

            String candidateName = amnExactName(candidate.getAppName());
            // Since duplicate ids end the search, at most one candidate satisfies this, and a
            // candidate with a blank name is skipped.
            if (byId && candidateId.equals(expectedId) && !candidateName.isEmpty()) {
                byIdMatch = candidate;
            }
            if (!byId && !candidateName.isEmpty()) {
                if (candidateName.equals(expectedName)) {
                    exactNameMatches++;
                    exactByName = candidate;
                }
                String normalizedCandidateName = amnNormalizeName(candidateName);
                if (!normalizedExpectedName.isEmpty()
                        && normalizedCandidateName.equals(normalizedExpectedName)) {
                    normalizedExactNameMatches++;
                    normalizedExactByName = candidate;
                }
                if (!normalizedExpectedName.isEmpty()
                        && normalizedCandidateName.contains(normalizedExpectedName)) {
                    containsNameMatches++;
                    containsByName = candidate;
                }
            }
        }

        // A tier is used as soon as it has any hit, so two exact hits give null even if a later
        // tier would be unique; for example "Doom" and "doom " both become "doom" and yield null.
        NvApp match = byId ? byIdMatch : (
                exactNameMatches > 0 ? (exactNameMatches == 1 ? exactByName : null)
                        : (normalizedExactNameMatches > 0
                                ? (normalizedExactNameMatches == 1 ? normalizedExactByName : null)
                                : (containsNameMatches == 1 ? containsByName : null)));
        if (match == null || match.getAppId().equals(match.getAppId().trim())) {
            return match;
        }

        // Return a copy carrying the trimmed identifier.
        return new NvApp(
                match.getAppName(), match.getAppId().trim(), match.isHdrSupported());
    }

    public static String amnValidId(String value) {
        if (value == null) {
            return null;
        }

        String trimmed = value.trim();
        // Accepts 1 to 10 digits with no leading zero; "2147483648" passes the pattern but is then
        // rejected as larger than Integer.MAX_VALUE.
        if (!trimmed.matches("[1-9][0-9]{0,9}")) {
            return null;
        }

        return Long.parseLong(trimmed) <= Integer.MAX_VALUE ? trimmed : null;
    }

    public static String amnExactName(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT)
                .replaceAll("\\s+", " ");
    }

    public static String amnNormalizeName(String value) {
        if (value == null) {
            return "";
        }
        // For example "My-Game.EXE" becomes "mygame".
        return value.toLowerCase(Locale.ROOT).trim()
                .replaceAll("\\.exe$", "").replaceAll("[^a-z0-9]", "");
    }
}
