package com.welderel.radio.data

// stesen terakhir didengar + statistik dengar.
data class RecentResult(
    val stations: List<Station> = emptyList(),
    val stats: ListeningStats = ListeningStats(),
)
