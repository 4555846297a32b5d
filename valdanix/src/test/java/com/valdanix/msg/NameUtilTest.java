/*
 * Checks that the pub and the sub NameUtil.calcSeed each map every sample key, ASCII or not, into
 * 0..n-1 for n of 2 and 8. Each must also return the same index when called again. The two classes
 * are never compared with each other.
 */
package com.valdanix.msg;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

/**
 * The routing rule of both receiver paths: one device key, one index in 0..n-1.
 */
class NameUtilTest {

    @Test
    void keepsEachDeviceOnOneIndexInRange() {
        for (String key : new String[] {"vehic12", "ET1007", "vehic车车车车"}) {
            for (int n : new int[] {2, 8}) {
                int pub = com.valdanix.msg.pub.util.NameUtil.calcSeed(key, n);
                int sub = com.valdanix.msg.sub.util.NameUtil.calcSeed(key, n);
                assertThat(pub).isBetween(0, n - 1).isEqualTo(com.valdanix.msg.pub.util.NameUtil.calcSeed(key, n));
                assertThat(sub).isBetween(0, n - 1).isEqualTo(com.valdanix.msg.sub.util.NameUtil.calcSeed(key, n));
            }
        }
    }
}
