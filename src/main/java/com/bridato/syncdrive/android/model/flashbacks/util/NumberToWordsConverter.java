/*
 * Builds the words recursively. Numbers below twenty come from one table, and those below a
 * hundred are tens plus a hyphenated unit. Those below a thousand are the hundreds plus the rest,
 * and larger ones go by billions, millions and thousands. convert adds the sign and upper-cases
 * only the first character.
 */
package com.bridato.syncdrive.android.model.flashbacks.util;

/**
 * Writes a whole number in English words, the first letter upper-case, as a flashback's title
 * begins ("Two" in "Two years ago").
 */
public final class NumberToWordsConverter {

    private static final String[] UNITS = {"zero", "one", "two", "three", "four", "five", "six", "seven",
            "eight", "nine", "ten", "eleven", "twelve", "thirteen", "fourteen", "fifteen", "sixteen",
            "seventeen", "eighteen", "nineteen"};

    private static final String[] TENS = {"", "", "twenty", "thirty", "forty", "fifty", "sixty", "seventy",
            "eighty", "ninety"};

    private NumberToWordsConverter() {
    }

    /**
     * For example 2 gives "Two", 21 "Twenty-one", 105 "One hundred five", -3 "Minus three".
     */
    public static String convert(int number) {
        // Negating as a long keeps Integer.MIN_VALUE from overflowing: 2147483648 stays positive
        // here.
        String words = number < 0 ? "minus " + words(-(long) number) : words(number);
        return Character.toUpperCase(words.charAt(0)) + words.substring(1);
    }

    private static String words(long n) {
        if (n < 20) {
            return UNITS[(int) n];
        }
        if (n < 100) {
            return TENS[(int) (n / 10)] + (n % 10 != 0 ? "-" + UNITS[(int) (n % 10)] : "");
        }
        if (n < 1000) {
            return UNITS[(int) (n / 100)] + " hundred" + (n % 100 != 0 ? " " + words(n % 100) : "");
        }
        long[] scales = {1_000_000_000L, 1_000_000L, 1_000L};
        String[] names = {" billion", " million", " thousand"};
        // Tries the largest scale first: 1234567 gives "one million" and then words(234567), which
        // is "two hundred thirty-four thousand five hundred sixty-seven".
        for (int i = 0; i < scales.length; i++) {
            if (n >= scales[i]) {
                return words(n / scales[i]) + names[i] + (n % scales[i] != 0 ? " " + words(n % scales[i]) : "");
            }
        }
        return UNITS[0];
    }
}
