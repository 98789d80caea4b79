/*
 * Holds the device's API level and parsed release string, and answers whether the device is at or
 * above Android 4.2.2 or 4.3. The API level settles most cases. Only at the boundary level (17 or
 * 18) is the release string compared as an x.y.z triple, ordered through a single packed number.
 */
package com.amazon.sdk.internal.bootstrapper;

import android.annotation.TargetApi;
import android.os.Build;

/**
 * Retrieves information about the versions of the APIs.
 */
public class VersionManager {
    /**
     * Created lazily under the class lock in getInstance and never reset, so Build values are read
     * only once.
     */
    private static VersionManager s_instance;

    private final int m_apiLevel;
    private final VersionNumber m_versionNumber;

    /**
     * @return Singleton instance of <code>VersionManager</code>
     */
    @TargetApi(Build.VERSION_CODES.DONUT)
    public static synchronized VersionManager getInstance() {
        if (s_instance == null) {
            int apiLevel = android.os.Build.VERSION.SDK_INT;
            final VersionNumber versionNumber = VersionManager.getVersionRelease(Build.VERSION.RELEASE);
            s_instance = new VersionManager(apiLevel, versionNumber);
        }
        return s_instance;
    }

    private VersionManager(int apiLevel, VersionNumber versionNumber) {
        m_apiLevel = apiLevel;
        m_versionNumber = versionNumber;
    }

    /**
     * Helper method for determining if this device supports at least version 4.2.2
     */
    public boolean isGreaterThanOrEqualToVersion422() {
        // Levels 1 to 16 are below 4.2.2 outright; level 17 falls through to the release
        // comparison; any other level, including 0 or a negative one, counts as new enough.
        if (m_apiLevel >= 1 && m_apiLevel < 17) return false;

        final VersionNumber versionNumber = new VersionNumber(4, 2, 2);
        // At level 17 the release string decides: "4.2.1" packs to 4002001, which is less than
        // 4002002, so false; "4.2.2" gives true.
        return m_apiLevel == 17 ? m_versionNumber.compareTo(versionNumber) >= 0 : true;
    }

    /**
     * Helper method for determining if this device supports at least version 4.3
     */
    public boolean isGreaterThanOrEqualToVersion43() {
        // Same scheme as the 4.2.2 check, with 18 as the level whose release string must be
        // compared.
        if (m_apiLevel >= 1 && m_apiLevel < 18) return false;

        final VersionNumber versionNumber = new VersionNumber(4, 3, 0);
        return m_apiLevel == 18 ? m_versionNumber.compareTo(versionNumber) >= 0 : true;
    }

    /**
     * @return the VersionNumber of the specified version string.
     */
    static VersionNumber getVersionRelease(String strVersion) {
        // Splits at the first two dots: "4.2.2" gives (4,2,2), "4.4" gives (4,4,0) and "5" gives
        // (5,0,0); each part must be a plain integer after trimming.
        int posFirst = strVersion.indexOf('.');
        if (posFirst == -1) {
            int x = parseVersionNum(strVersion);
            return new VersionNumber(x, 0, 0);
        }
        // Now points just past the first dot, so posFirst - 1 below is the dot's own index.
        ++posFirst;

        int posSecond = strVersion.indexOf('.', posFirst);
        if (posSecond == -1) {
            int x = parseVersionNum(strVersion.substring(0, posFirst - 1));
            int y = parseVersionNum(strVersion.substring(posFirst));
            return new VersionNumber(x, y, 0);
        } else {
            int x = parseVersionNum(strVersion.substring(0, posFirst - 1));
            int y = parseVersionNum(strVersion.substring(posFirst, posSecond));
            posSecond++;
            // z takes everything after the second dot.
            int z = parseVersionNum(strVersion.substring(posSecond));
            return new VersionNumber(x, y, z);
        }
    }

    private static int parseVersionNum(String strNum) {
        strNum = strNum.trim();
        // An empty or blank part counts as 0, so "4." yields (4,0,0).
        if (strNum.length() == 0) {
            return 0;
        }

        return Integer.valueOf(Integer.parseInt(strNum));
    }

    static class VersionNumber implements Comparable<VersionNumber> {
        private final int m_x;
        private final int m_y;
        private final int m_z;

        VersionNumber(int x, int y, int z) {
            // Each part is kept below 1000 so that getOrderNumber can pack the three parts into
            // distinct, correctly ordered decimal fields.
            if (x >= 1000 || x < 0) {
                throw new IllegalArgumentException("x must be between [0, 1000): " + "x = " + x);
            }
            if (y >= 1000 || y < 0) {
                throw new IllegalArgumentException("y must be between [0, 1000): " + "y = " + y);
            }
            if (z >= 1000 || z < 0) {
                throw new IllegalArgumentException("z must be between [0, 1000): " + "z = " + z);
            }
            m_x = x;
            m_y = y;
            m_z = z;
        }

        public int getX() {
            return m_x;
        }

        public int getY() {
            return m_y;
        }

        public int getZ() {
            return m_z;
        }

        @Override
        public int compareTo(VersionNumber o) {
            // The difference is mapped to -1, 0 or 1 rather than narrowed back to int.
            final long n = getOrderNumber() - o.getOrderNumber();
            if (n == 0) {
                return 0;
            } else if (n > 0) {
                return 1;
            } else {
                return -1;
            }
        }

        private long getOrderNumber() {
            // Packs x.y.z as x*1000000 + y*1000 + z; for example, 4.3.0 becomes 4003000. With each
            // part at most 999, the largest value is 999999999, which fits in an int before
            // widening.
            return m_x * 1000 * 1000 + m_y * 1000 + m_z;
        }

    }
}
