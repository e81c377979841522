/*
 * Turns digit strings into Chinese numerals and wraps numbered text in the 第…条 article form.
 * convertString buffers each run of digits, converts it with numberToChinese, and adds the 第
 * prefix and the 条 suffix where they are missing.
 */
package com.nordero.lkb.util;

import java.util.HashMap;
import java.util.Map;

public class NumberToChineseUtils {

    // 数字到中文字符的映射
    private static final Map<Character, String> numToChineseMap = new HashMap<Character, String>();

    //中文数字进位单位
    private static final String[] units = { "", "十", "百", "千", "万" };

    static {
        numToChineseMap.put('0', "零");
        numToChineseMap.put('1', "一");
        numToChineseMap.put('2', "二");
        numToChineseMap.put('3', "三");
        numToChineseMap.put('4', "四");
        numToChineseMap.put('5', "五");
        numToChineseMap.put('6', "六");
        numToChineseMap.put('7', "七");
        numToChineseMap.put('8', "八");
        numToChineseMap.put('9', "九");
    }

    // 将阿拉伯数字字符串按照位数转为中文
    public static String numberToChinese(String number) {
        // Each position uses units[length - i - 1], so only up to five digits are supported, and a
        // longer string throws ArrayIndexOutOfBoundsException.
        int length = number.length();
        StringBuilder chineseNumber = new StringBuilder();
        boolean isZero = false;

        for (int i = 0; i < length; i++) {
            char digit = number.charAt(i);

            if (digit == '0') {
                // Runs of zeros collapse to one 零 and zero digits get no unit, so "1005" gives
                // 一千零五.
                if (!isZero) {
                    chineseNumber.append(numToChineseMap.get(digit));
                    isZero = true;
                }
            } else {
                // Only two-digit numbers drop the leading 一, so "15" gives 十五 while "115" gives
                // 一百一十五.
                if (length == 2 && i == 0 && digit == '1') {
                    // 处理 "十" 到 "十九" 的特殊情况：首位的 "一" 不读，只留单位 "十"
                    isZero = false;
                } else {
                    chineseNumber.append(numToChineseMap.get(digit));
                    isZero = false;
                }

                if (length - i - 1 > 0) {
                    chineseNumber.append(units[length - i - 1]);
                }
            }
        }

        // 去掉末尾的零
        if (chineseNumber.length() > 1 && chineseNumber.charAt(chineseNumber.length() - 1) == '零') {
            // A trailing 零 from zeros at the end is removed, so "100" gives 一百 and "10" gives 十,
            // while "0" keeps 零 because the length check needs more than one character.
            chineseNumber.deleteCharAt(chineseNumber.length() - 1);
        }

        return chineseNumber.toString();
    }

    // 将以第*条给出的原始字符串中数字替换为中文
    public static String convertString(String input) {
        StringBuilder result = new StringBuilder();
        StringBuilder numberBuffer = new StringBuilder();

        for (char c : input.toCharArray()) {
            if (Character.isDigit(c)) {
                numberBuffer.append(c);
            } else {
                if (numberBuffer.length() > 0) {
                    String numberPart = numberToChinese(numberBuffer.toString());
                    // 第 is added before a number unless the text already ends with it, so "第12条"
                    // becomes 第十二条 without a doubled 第.
                    if (result.length() == 0 || result.charAt(result.length() - 1) != '第') {
                        result.append("第");
                    }
                    result.append(numberPart);
                    numberBuffer.setLength(0);
                }
                result.append(c);
            }
        }

        if (numberBuffer.length() > 0) {
            String numberPart = numberToChinese(numberBuffer.toString());
            if (result.length() == 0 || result.charAt(result.length() - 1) != '第') {
                result.append("第");
            }
            result.append(numberPart);
        }

        // The whole result is then forced to start with 第 and end with 条, so "3" gives 第三条, while
        // empty input stays empty.
        if (result.length() > 0 && !result.toString().startsWith("第")) {
            result.insert(0, "第");
        }

        if (result.length() > 0 && !result.toString().endsWith("条")) {
            result.append("条");
        }

        return result.toString();
    }
}
