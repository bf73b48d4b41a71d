package io.oblevik.studio.mcp.tools

import io.oblevik.studio.app.errorhandling.MessageCode
import io.oblevik.studio.app.profile.out.port.GetProfilesPort

/**
 * Validates an optional [profileCode]. When non-null it must resolve to a configured profile;
 * `null` is accepted without checking. An unknown code is rejected with a clear argument error.
 */
fun validateProfileCode(profileCode: String?, getProfilesPort: GetProfilesPort) {
    // Null means no profile was given, so the lookup is skipped.
    if (profileCode == null) return
    // All profiles are fetched on every call. The code must match exactly, including case.
    val known = getProfilesPort.handle().any { it.profile.code == profileCode }
    if (!known) throw argumentViolation(MessageCode.PROFILE_NOT_FOUND, profileCode)
}
