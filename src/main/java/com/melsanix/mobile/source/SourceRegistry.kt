package com.melsanix.mobile.source

import com.melsanix.mobile.domain.MusicSourceType

/** The music sources by type; a type without a source gives null. */
class SourceRegistry(sources: List<MusicSource>) {
    private val byType = sources.associateBy { it.type }

    fun get(type: MusicSourceType): MusicSource? = byType[type]
}
