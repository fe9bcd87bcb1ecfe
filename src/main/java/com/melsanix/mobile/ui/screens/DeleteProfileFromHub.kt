/*
 * Removes the given profile from the store by its id, suspending until the store returns.
 */
package com.melsanix.mobile.ui.screens

import com.melsanix.mobile.ai.LlmConfigStore
import com.melsanix.mobile.ai.LlmProfile

internal suspend fun deleteProfileFromHub(store: LlmConfigStore, profile: LlmProfile): Unit {
    store.deleteProfile(profile.id);
}
