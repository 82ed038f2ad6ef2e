// Stand-in for the speech SDK's semantic service (a server that can't be had here): reads a reminder's date, time and content out of given words.
package com.iflytek.cloud;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The words that stand for speech, and what a reminder request in them says. Understood are a
 * time of day ("8点", "下午3点半", "八点十五分", "20:30"), an optional date ("今天", "明天", "后天",
 * "5月2日", "2024年5月2日", "2024-05-02") and the rest as the content, without "提醒我". Words
 * without a time, or with nothing left for the content, are not a reminder.
 */
final class SpokenWords {
    /** The setting that holds the words: a JVM system property. */
    static final String PROPERTY = "watch.speech";

    private static final String NUM = "[0-9零〇一二两三四五六七八九十]{1,3}";
    private static final Pattern FULL_DATE = Pattern.compile("(\\d{4})[年\\-/.](" + NUM + ")[月\\-/.](" + NUM + ")[日号]?");
    private static final Pattern MONTH_DAY = Pattern.compile("(" + NUM + ")月(" + NUM + ")[日号]");
    private static final Pattern RELATIVE_DAY = Pattern.compile("今天|明天|后天");
    private static final Pattern TIME = Pattern.compile(
            "(凌晨|早上|早晨|上午|中午|下午|傍晚|晚上)?(" + NUM + ")(?:点钟?|时|[:：](?=\\d))(半|" + NUM + "分?)?");

    /** yyyy-MM-dd, or null when the words name no date. */
    final String date;
    /** HH:mm:ss */
    final String time;
    final String content;

    private SpokenWords(String date, String time, String content) {
        this.date = date;
        this.time = time;
        this.content = content;
    }

    /** The words of the setting, or "" when it is not set. */
    static String current() {
        String words = System.getProperty(PROPERTY);
        return words == null ? "" : words.trim();
    }

    /** The reminder the words ask for, or null when they ask for none. */
    static SpokenWords parse(String words) {
        String rest = words;

        Matcher time = TIME.matcher(rest);
        if (!time.find()) {
            return null;
        }
        int hour = number(time.group(2));
        String minutePart = time.group(3);
        int minute = minutePart == null ? 0 : minutePart.equals("半") ? 30 : number(minutePart.replace("分", ""));
        String period = time.group(1);
        if (period != null && hour < 12 && (period.equals("下午") || period.equals("傍晚") || period.equals("晚上"))) {
            hour += 12;
        } else if (period != null && period.equals("中午") && hour < 11) {
            hour += 12;
        }
        if (hour < 0 || hour > 23 || minute < 0 || minute > 59) {
            return null;
        }
        rest = rest.substring(0, time.start()) + " " + rest.substring(time.end());

        String date = null;
        Calendar day = Calendar.getInstance();
        Matcher full = FULL_DATE.matcher(rest);
        Matcher monthDay = MONTH_DAY.matcher(rest);
        Matcher relative = RELATIVE_DAY.matcher(rest);
        Matcher found = null;
        if (full.find()) {
            found = full;
            date = String.format(Locale.US, "%04d-%02d-%02d", Integer.parseInt(full.group(1)),
                    number(full.group(2)), number(full.group(3)));
        } else if (monthDay.find()) {
            found = monthDay;
            date = String.format(Locale.US, "%04d-%02d-%02d", day.get(Calendar.YEAR),
                    number(monthDay.group(1)), number(monthDay.group(2)));
        } else if (relative.find()) {
            found = relative;
            day.add(Calendar.DAY_OF_MONTH, "今天".equals(relative.group()) ? 0 : "明天".equals(relative.group()) ? 1 : 2);
            date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime());
        }
        if (found != null) {
            rest = rest.substring(0, found.start()) + " " + rest.substring(found.end());
        }

        String content = rest.replace("提醒我", " ").replaceAll("[\\s，。,.!！?？、]+", " ").trim();
        if (content.isEmpty()) {
            return null;
        }
        return new SpokenWords(date, String.format(Locale.US, "%02d:%02d:00", hour, minute), content);
    }

    /** An Arabic number, or a Chinese one up to 99 ("八", "十五", "二十三", "两"). */
    private static int number(String text) {
        if (text.matches("\\d+")) {
            return Integer.parseInt(text);
        }
        String digits = "零一二三四五六七八九";
        int ten = text.indexOf('十');
        if (ten < 0) {
            int value = 0;
            for (char c : text.toCharArray()) {
                value = value * 10 + digit(digits, c);
            }
            return value;
        }
        int tens = ten == 0 ? 1 : digit(digits, text.charAt(0));
        int ones = ten == text.length() - 1 ? 0 : digit(digits, text.charAt(ten + 1));
        return tens * 10 + ones;
    }

    private static int digit(String digits, char c) {
        if (c == '两') {
            return 2;
        }
        if (c == '〇') {
            return 0;
        }
        if (c >= '0' && c <= '9') {
            return c - '0';
        }
        return digits.indexOf(c);
    }
}
