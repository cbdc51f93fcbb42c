/*
 * Static checks on text and phone numbers, plus rewriting of weather text so that speech reads
 * units and ranges as words; shouldSkipNumber builds on isEmpty and isValidPhone.
 */
package com.pelledor.baiyimei.audio;

/**
 * 文本与号码的判断、天气播报文本的整理
 */
public class PhoneUtils {

    /**
     * null、空白，或 JSON 空值经 optString 得到的 "null" 都算空
     */
    public static boolean isEmpty(String s) {
        // Whitespace is trimmed before the length check, so " " is empty, but " null " is not,
        // because the "null" check uses the untrimmed string.
        return s == null || s.trim().length() == 0 || s.equals("null");
    }

    /**
     * 中国大陆手机号：11 位数字，1 开头，第二位 3-9
     */
    public static boolean isValidPhone(String s) {
        // matches tests the whole string, so a number with spaces or a country prefix fails here;
        // shouldSkipNumber strips those first.
        return s != null && s.matches("1[3-9]\\d{9}");
    }

    /**
     * 激活码（手输或扫码）：16 位字母或数字，不含空白
     */
    public static boolean isValidActivationCode(String s) {
        return s != null && s.matches("[A-Za-z0-9]{16}");
    }

    /**
     * 同一联系人有多个号码时优先拨手机号：去掉空格、横线和 +86/0086 前缀后不是手机号的号码
     * （座机、短号、空号码）跳过
     */
    public static boolean shouldSkipNumber(String number) {
        if (isEmpty(number)) {
            return true;
        }
        // For example, "+86 138-1234-5678" becomes "13812345678", a valid mobile, and is kept;
        // "010-12345678" becomes "01012345678" and is skipped.
        String digits = number.replaceAll("[\\s\\-()]", "");
        if (digits.startsWith("+86")) {
            digits = digits.substring(3);
        } else if (digits.startsWith("0086")) {
            digits = digits.substring(4);
        }
        return !isValidPhone(digits);
    }

    /**
     * 让天气文本读得出来："℃"/"°C" 读作"度"，温度前的负号读作"零下"，
     * 数字之间的 "-" 和 "~" 读作"到"（如 "-3℃~5℃" 变成 "零下3度到5度"，"3-4级" 变成 "3到4级"）
     */
    public static String formatWeatherText(String text) {
        if (text == null) {
            return null;
        }
        // The order matters: units are replaced first, then a minus not preceded by a digit
        // becomes 零下, and only then a dash between digits becomes 到. "-3℃~5℃" goes to "-3度~5度",
        // then "零下3度~5度", then "零下3度到5度".
        return text.replace("℃", "度")
                .replace("°C", "度")
                .replace("°", "度")
                .replaceAll("(?<![0-9])-(?=[0-9])", "零下")
                .replaceAll("(?<=[0-9])-(?=[0-9])", "到")
                .replaceAll("[~～]", "到");
    }
}
