package com.melsanix.mobile.domain

/** weight < 0 marks negative feedback (RecommendationFusion.artistNegatives reads only those). */
enum class RecommendationEventType(val weight: Double) {
    PLAY_START(0.1),
    LISTEN_SAMPLE(0.4),
    REPLAY(0.8),
    COLLECT_LOCAL(1.0),
    NOT_INTERESTED(-1.0),
}
