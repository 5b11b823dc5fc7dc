package com.example.iptvplayer

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

// One settings-grid cell, drawn as item { X(...).invoke(this) }.
abstract class GridContent {
    @Composable
    abstract operator fun invoke(scope: LazyGridItemScope)
}
