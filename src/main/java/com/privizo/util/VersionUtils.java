/*
 * Compares dotted version strings numerically, segment by segment, after stripping letters. It
 * returns 1, -1 or 0, and -2 when either string is empty.
 */
package com.privizo.util;

import android.text.TextUtils;

/**
 * Description: 版本号对比
 * 去掉字母后根据.进行切割，然后将各个数字按顺序进行比较。
 * 当前版本号：A；本地需要比较版本号B
 * 比较结果： A>B ,返回1 ； A<B 返回-1 ； A=B 返回0 ； 任一为空返回-2
 */
public final class VersionUtils {
    /**
     * @param A 模块的版本号
     * @param B 本地的版本号
     * @return 比较结果
     */

    public static int compareVersions(String A, String B) {
        if (TextUtils.isEmpty(A) || TextUtils.isEmpty(B)) {
            return -2;
        }

        // Identical strings return early, before letters are stripped.
        if (A.equals(B)) {
            return 0;
        }
        //可切割字符串数组
        String[] VersionArrayA;
        String[] VersionArrayB;
        A = A.replaceAll("[a-zA-Z]", "");
        B = B.replaceAll("[a-zA-Z]", "");

        VersionArrayA = A.split("\\.");
        VersionArrayB = B.split("\\.");
        //注意此处为正则匹配，不能用"."；
        int idx = 0;
        //取最小长度值
        int minLength = Math.min(VersionArrayA.length, VersionArrayB.length);
        int diff = 0;
        //按数值逐段比较
        while (idx < minLength
                && (diff = Integer.parseInt(VersionArrayA[idx]) - Integer.parseInt(VersionArrayB[idx])) == 0) {
            ++idx;
        }

        // Extra segments decide only when one is above zero: "1.2.0" against "1.2" gives 0, and
        // "1.2.1" gives 1.
        if (diff == 0) {
            int i = idx;
            for (; i < VersionArrayA.length; i++) {
                if (Integer.parseInt(VersionArrayA[i]) > 0) {
                    return 1;
                }
            }
            for (; idx < VersionArrayB.length; idx++) {
                if (Integer.parseInt(VersionArrayB[idx]) > 0) {
                    return -1;
                }
            }
            return 0;
        } else {
            return diff > 0 ? 1 : -1;
        }
    }
}
