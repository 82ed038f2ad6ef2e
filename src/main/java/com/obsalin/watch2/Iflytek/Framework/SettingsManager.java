/*
 * Reads local app flags from PreferenceStore. A flag counts as on only when its stored long is
 * exactly 1, so an unset key, 0 or any other number reads as off.
 */
package com.obsalin.watch2.Iflytek.Framework;

import com.obsalin.watch2.Iflytek.util.storage.PreferenceStore;

/**
 * The app's own local settings.
 */
public class SettingsManager {

    /**
     * Whether a new contact starts with its second type flag off; stored as 1 under
     * APP_SP_KEY_CONTACT_TYPE_TWO_OFF, off when unset.
     */
    public boolean isTypeTwoOffByDefault() {
        return PreferenceStore.getLong("APP_SP_KEY_CONTACT_TYPE_TWO_OFF", 0L) == 1L;
    }
}
