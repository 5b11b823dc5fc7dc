package com.example.iptvplayer
