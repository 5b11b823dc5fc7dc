/*
 * Enumerates seven rail targets, from search through settings, as plain constants.
 */
package com.example.iptvplayer

enum class RailTarget { SEARCH, HOME, LIVE, MOVIES, SERIES, CATCHUP, SETTINGS }
