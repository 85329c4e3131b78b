package com.dratatra.utils;

/*
 * Utility functions for processing strings
 */
public class StringUtils {

    /**
     * Static scratch shared by all calls: calls must not overlap, and a line may yield at most 99
     * parts.
     */
    private static int[] partStarts = new int[100];
    private static int[] partEnds = new int[100];

    /**
     * This is a custom String.split() for parsing lines. It splits on a single
     * character you specify and on newlines. If waxy is set, runs of delimiters
     * count as one.
     */
    public static String[] splitOnChar(String line, char delimiter, boolean waxy) {

        int part = 0;
        int idx = 0;
        char[] chars = line.toCharArray();

        // Find the first non delimiter (eat whitespace)
        while (idx < chars.length && (chars[idx] == delimiter || chars[idx] == '\n'))
            idx++;

        // Leading delimiters and newlines are skipped in both modes; an empty line yields an empty
        // array.
        partStarts[part] = idx;

        while (idx < chars.length) {

            // Scan to the next delimiter
            while (idx < chars.length && chars[idx] != delimiter && chars[idx] != '\n')
                idx++;

            // Without waxy, adjacent delimiters give empty parts: "a,,b" gives ["a", "", "b"].
            // With waxy it gives ["a", "b"].
            partEnds[part++] = idx;

            // Now scan to the character *after* the next delimiter
            if (waxy) {
                while (idx < chars.length && (chars[idx] == delimiter || chars[idx] == '\n'))
                    idx++;
            } else {
                // Skip just the single delimiter
                idx++;
            }

            // A trailing delimiter moves idx to the end, so no empty last part is added.
            partStarts[part] = idx;

        }

        String[] parts = new String[part];
        for (idx = 0; idx < part; idx++)
            parts[idx] = line.substring(partStarts[idx], partEnds[idx]);

        return parts;
    }
}
