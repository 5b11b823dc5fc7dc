package com.example.iptvplayer

// Loads the continue-watching list, falling back to an empty list if it fails
fun IptvViewModel.continueWatchingOrEmpty(): List<Any> = runCatching { this.continueWatching() }.getOrDefault(emptyList())
