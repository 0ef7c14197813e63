/*
 * Declares a rating call that returns nothing directly, so any result must come through the Hprose
 * callback.
 */
package org.brasazo.ringtones;

import hprose.common.HproseCallback;

public interface RateService {
    void rate(String id, int grade, String review, String displayName,
            HproseCallback callback);
}
