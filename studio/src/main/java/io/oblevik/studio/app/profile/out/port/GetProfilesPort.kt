package io.oblevik.studio.app.profile.out.port

import io.oblevik.studio.domain.profile.Profile

/** All profiles, sorted by code. */
fun interface GetProfilesPort {
    fun handle(): List<ProfileEntry>
}

data class ProfileEntry(val profile: Profile)
