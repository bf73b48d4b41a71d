package io.oblevik.studio.app.profile.out.port

import io.oblevik.studio.domain.profile.DefaultTag
import io.oblevik.studio.domain.profile.Profile
import org.springframework.stereotype.Component
import java.util.concurrent.ConcurrentSkipListMap

/** The profiles, kept in memory for the life of the process. */
@Component
class ProfileStore : GetProfilesPort {
    private val profiles = ConcurrentSkipListMap<String, Profile>()

    override fun handle(): List<ProfileEntry> = profiles.values.map(::ProfileEntry)

    fun find(code: String): Profile? = profiles[code]

    /** The default tag of the profile, none outside a profile. */
    fun defaultTag(profileCode: String?): DefaultTag? = profileCode?.let(::find)?.defaultTag

    fun save(profile: Profile) {
        profiles[profile.code] = profile
    }

    fun remove(code: String) {
        profiles.remove(code)
    }
}
