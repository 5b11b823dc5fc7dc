/*
 * Shared Compose pieces for a TV screen driven by a D-pad. tvFocusable tracks focus with
 * onFocusChanged and, while focused, scales the element and adds a fill and a ring; every caller
 * here places it before clickable, so it reacts to the clickable's own focus. Frame draws each
 * page: a rail built from RailTarget.entries, where three private extensions give each entry its
 * screen, icon and label, and a tap goes to vm.openTop. The other composables wrap
 * OutlinedTextField for forms, PINs and search, or pair tvFocusable with clickable for rows,
 * channel cards, posters and TvRow.
 */
package com.example.iptvplayer

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

// ---------------------------------------------------------------------------
//  Shared building blocks of the screens: D-pad focus, the page frame with its
//  rail, titles, fields, dialogs, rows and cards.
// ---------------------------------------------------------------------------

/**
 * D-pad focus styling for the focusable (clickable) element that follows: it grows by focusScale and gets a ring in
 * focusRing (when ring is on) and a fill in focusColor while focused.
 */
fun Modifier.tvFocusable(
    shape: Shape = RoundedCornerShape(12.dp),
    focusScale: Float = 1.05f,
    ring: Boolean = true,
    focusColor: Color? = null,
): Modifier = composed {
    // The flag is remembered inside composed, so each element using the modifier keeps its own
    // flag. onFocusChanged reports the first focus target after it in the chain, which is why
    // callers put tvFocusable before clickable.
    var focused by remember { mutableStateOf(false) }
    // Scale only changes drawing, not layout: at 1.05 a 64dp rail item is drawn about 67dp wide,
    // but its neighbours do not move. The border comes after the background, so the ring is drawn
    // over the fill.
    this.onFocusChanged { focused = it.isFocused }
        .scale(if (focused) focusScale else 1f)
        .then(if (focused && focusColor != null) Modifier.background(focusColor, shape) else Modifier)
        .then(if (focused && ring) Modifier.border(2.dp, focusRing, shape) else Modifier)
}

/**
 * Every when over RailTarget here has no else branch. A new entry therefore fails to compile until
 * it has a screen, an icon and a label.
 */
private fun RailTarget.screen(): Screen = when (this) {
    RailTarget.SEARCH -> Screen.Search
    RailTarget.HOME -> Screen.Home
    RailTarget.LIVE -> Screen.Browse(ContentType.LIVE)
    RailTarget.MOVIES -> Screen.Browse(ContentType.MOVIE)
    RailTarget.SERIES -> Screen.Browse(ContentType.SERIES)
    RailTarget.CATCHUP -> Screen.CatchUp
    RailTarget.SETTINGS -> Screen.Settings
}

/**
 * Live, movies and series reuse the ContentType icons, so the rail matches the icons those content
 * types show elsewhere.
 */
private fun RailTarget.icon(): ImageVector = when (this) {
    RailTarget.SEARCH -> Icons.Filled.Search
    RailTarget.HOME -> Icons.Filled.Home
    RailTarget.LIVE -> ContentType.LIVE.icon
    RailTarget.MOVIES -> ContentType.MOVIE.icon
    RailTarget.SERIES -> ContentType.SERIES.icon
    RailTarget.CATCHUP -> CatchUpIcon
    RailTarget.SETTINGS -> Icons.Filled.Settings
}

/**
 * Like the icons, the three content entries take their labels from ContentType, and the rest are
 * fixed strings.
 */
private fun RailTarget.label(): String = when (this) {
    RailTarget.SEARCH -> "Search"
    RailTarget.HOME -> "Home"
    RailTarget.LIVE -> ContentType.LIVE.label
    RailTarget.MOVIES -> ContentType.MOVIE.label
    RailTarget.SERIES -> ContentType.SERIES.label
    RailTarget.CATCHUP -> "Catch Up"
    RailTarget.SETTINGS -> "Settings"
}

/** A page: the side rail of sections (rail highlighted), an optional title, then the content. */
@Composable
fun Frame(vm: IptvViewModel, rail: RailTarget, title: String? = null, content: @Composable ColumnScope.() -> Unit) {
    // The rail has a fixed width of 72dp, and the content column fills the rest of the row.
    Row(Modifier.fillMaxSize().background(ink)) {
        Column(
            Modifier.fillMaxHeight().width(72.dp).background(inkRaised).padding(vertical = 10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            AppLogo(36.dp)
            // The rail lists entries in the order RailTarget declares them.
            for (t in RailTarget.entries) {
                // Only the entry equal to rail gets the selection tint and the light icon and text
                // colour.
                val on = t == rail
                // The focus fill at alpha .3 and the selection tint at .25 are separate layers, so
                // the current section looks darker while it is focused.
                Column(
                    Modifier.width(64.dp)
                        .tvFocusable(RoundedCornerShape(10.dp), 1.05f, focusColor = seriesTeal.copy(alpha = .3f))
                        .clickable { vm.openTop(t.screen()) }
                        .background(if (on) seriesTeal.copy(alpha = .25f) else Color.Transparent, RoundedCornerShape(10.dp))
                        .padding(vertical = 6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(t.icon(), null, Modifier.size(22.dp), tint = if (on) paper else muted)
                    Text(t.label(), color = if (on) paper else muted, fontSize = 9.sp, maxLines = 1)
                }
            }
            // The text shows only while vm.refreshing is true, below the last rail entry.
            if (vm.refreshing) Text("Updating…", color = muted, fontSize = 9.sp)
        }
        Column(Modifier.fillMaxSize()) {
            // With a null title, no header row is added and the content starts at the top.
            if (title != null) Text(title, Modifier.padding(start = 16.dp, top = 12.dp, bottom = 8.dp), color = paper, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            content()
        }
    }
}

/** A back arrow, the title, and the caller's trailing content. */
@Composable
fun ScreenTitle(title: String, onBack: () -> Unit, actions: @Composable RowScope.() -> Unit = {}) {
    Row(Modifier.fillMaxWidth().padding(bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // RoundedCornerShape(50) means 50 percent corners, so the focus ring around the back
        // button is a circle.
        IconButton(onClick = onBack, modifier = Modifier.tvFocusable(RoundedCornerShape(50))) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = paper)
        }
        Spacer(Modifier.width(8.dp))
        Text(title, color = paper, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The actions run in RowScope right after the title, so callers can use weight or their
        // own spacing inside them.
        actions()
    }
}

/** A labelled text field; a password is masked unless showPassword. */
@Composable
fun FormField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    keyboardType: KeyboardType = KeyboardType.Text,
    isPassword: Boolean = false,
    showPassword: Boolean = false,
) {
    // Only the display is masked. onChange still receives the plain text, and showPassword turns
    // the mask off only when isPassword is set.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = modifier.fillMaxWidth(),
        label = { Text(label) },
        placeholder = { Text(placeholder, color = muted) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        visualTransformation = if (isPassword && !showPassword) PasswordVisualTransformation() else VisualTransformation.None,
    )
}

/** Numeric PIN entry. It stays open while onCheck answers false. */
@Composable
fun PinDialog(title: String, onDismiss: () -> Unit, onCheck: (String) -> Boolean) {
    // pin and wrong live as long as the dialog stays in composition, so they start empty and false
    // each time it opens.
    var pin by remember { mutableStateOf("") }
    var wrong by remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                // Non-digits are dropped before the length is capped. For example, pasting
                // "12a34567890" stores "12345678". Any edit also clears the wrong flag.
                OutlinedTextField(
                    value = pin,
                    onValueChange = { v -> pin = v.filter { it.isDigit() }.take(8); wrong = false },
                    modifier = Modifier.focusRequester(focus),
                    label = { Text("PIN") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { wrong = !onCheck(pin); if (wrong) pin = "" }),
                )
                // The message stays until the next edit, because onValueChange resets wrong.
                if (wrong) Text("Wrong PIN", color = onAir, fontSize = 12.sp)
            }
        },
        confirmButton = { TextButton(onClick = { wrong = !onCheck(pin); if (wrong) pin = "" }) { Text("OK") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
    // Keyed on Unit, this runs once when the dialog appears. requestFocus throws if the requester
    // is not yet attached, and runCatching swallows that, so the field is then not focused.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
}

/** A sidebar row: label, count, a lock for locked groups; selected rows take the accent. */
@Composable
fun CategoryRow(
    label: String,
    count: Int?,
    selected: Boolean,
    accent: Color,
    locked: Boolean = false,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The caller's modifier comes first. Rows are full width, and the focus fill and the selection
    // tint use the caller's accent colour.
    Row(
        modifier.fillMaxWidth().padding(vertical = 1.dp)
            .tvFocusable(RoundedCornerShape(10.dp), 1.02f, focusColor = accent.copy(alpha = .3f))
            .clickable(onClick = onClick)
            .background(if (selected) accent.copy(alpha = .25f) else Color.Transparent, RoundedCornerShape(10.dp))
            .padding(horizontal = 10.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (locked) {
            Icon(Icons.Filled.Lock, "Locked", Modifier.size(14.dp), tint = muted)
            Spacer(Modifier.width(6.dp))
        }
        // weight(1f) gives the label the space left after the lock and the count, so a long name
        // is cut with an ellipsis and the count stays at the right edge.
        Text(label, Modifier.weight(1f), color = if (selected) paper else muted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // A null count hides the number entirely, while zero is still passed to formatCount.
        if (count != null) Text(formatCount(count), color = muted, fontSize = 11.sp)
    }
}

/** A search box; onSearch runs on the keyboard's search key and answers whether anything was found. */
@Composable
fun PanelSearch(
    value: String,
    placeholder: String,
    autoFocus: Boolean = false,
    onSearch: (() -> Boolean)? = null,
    onValueChange: (String) -> Unit,
) {
    val focus = remember { FocusRequester() }
    // Only the keyboard's search action calls onSearch. Typing goes to onValueChange alone.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth().focusRequester(focus),
        placeholder = { Text(placeholder, color = muted, fontSize = 13.sp) },
        leadingIcon = { Icon(Icons.Filled.Search, null, tint = muted) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { onSearch?.invoke() }),
    )
    // autoFocus is read during composition. If it turns true later, the effect enters composition
    // then and asks for focus once.
    if (autoFocus) LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
}

/** The small filter field of a side panel. */
@Composable
fun RailTextField(value: String, onValueChange: (String) -> Unit, placeholder: String, modifier: Modifier = Modifier) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        placeholder = { Text(placeholder, color = muted, fontSize = 12.sp) },
        singleLine = true,
    )
}

/** A channel tile: logo and name. */
@Composable
fun ChannelCard(channel: Channel, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Cards have a fixed width of 150dp. The logo box is 60dp high and uses Fit, so a wide logo is
    // shrunk rather than cropped.
    Column(
        modifier.width(150.dp).tvFocusable(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .background(inkRaised, RoundedCornerShape(12.dp)).padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AsyncImage(channel.logo, null, Modifier.height(60.dp).fillMaxWidth(), contentScale = ContentScale.Fit)
        Spacer(Modifier.height(6.dp))
        Text(channel.name, color = paper, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** A 2:3 poster with its title, rating and favourite mark; focus selects it, a click opens it. */
@Composable
fun PosterCard(
    title: String,
    logo: String?,
    rating: Double?,
    selected: Boolean,
    favorite: Boolean,
    modifier: Modifier = Modifier,
    onSelect: () -> Unit = {},
    onOpen: () -> Unit,
) {
    // onFocusChanged sits before tvFocusable and clickable, so onSelect fires whenever D-pad focus
    // lands on the card. The selected border is separate from the focus ring, and both can show at
    // once.
    Column(
        modifier.width(120.dp)
            .onFocusChanged { if (it.isFocused) onSelect() }
            .tvFocusable(RoundedCornerShape(10.dp))
            .clickable(onClick = onOpen)
            .then(if (selected) Modifier.border(2.dp, seriesTeal, RoundedCornerShape(10.dp)) else Modifier)
            .padding(4.dp),
    ) {
        // aspectRatio(2/3) applies to the width inside the 4dp padding: 112dp wide gives a 168dp
        // tall poster.
        Box(Modifier.fillMaxWidth().aspectRatio(2f / 3f).clip(RoundedCornerShape(8.dp)).background(inkRaised)) {
            AsyncImage(logo, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            if (favorite) Icon(Icons.Filled.Favorite, "Favorite", Modifier.align(Alignment.TopEnd).padding(4.dp).size(16.dp), tint = onAir)
            // A rating of 0 or less counts as unrated and shows no badge. format uses the default
            // locale, so 8.0 shows as "★ 8.0", or with a comma in locales that use one.
            if (rating != null && rating > 0) Text(
                "★ %.1f".format(rating),
                Modifier.align(Alignment.BottomStart).background(Color(0xAA000000)).padding(horizontal = 4.dp),
                color = marquee, fontSize = 10.sp,
            )
        }
        Text(title, color = paper, fontSize = 11.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

/** A dimmed background picture. */
@Composable
fun Backdrop(url: String?, modifier: Modifier = Modifier) {
    Box(modifier) {
        AsyncImage(url, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        // The gradient runs from solid ink on the left to transparent on the right, so text placed
        // over the left side stays readable.
        Box(Modifier.fillMaxSize().background(Brush.horizontalGradient(listOf(ink, ink.copy(alpha = .6f), Color.Transparent))))
    }
}

/** Title, a line of year, length and rating, the plot and the credits. */
@Composable
fun DetailsHeader(
    title: String,
    year: String?,
    duration: String?,
    rating: Double?,
    plot: String?,
    genre: String?,
    cast: String?,
    director: String?,
    meta: String? = null,
) {
    Column(Modifier.fillMaxWidth()) {
        Text(title, color = paper, fontSize = 22.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
        // Null parts are skipped before joining. For example, year "2021", no duration, rating 7.0
        // and genre "Drama" give "2021  ·  ★ 7.0  ·  Drama".
        val line = listOfNotNull(year, duration, rating?.let { "★ %.1f".format(it) }, meta, genre).joinToString("  ·  ")
        if (line.isNotEmpty()) Text(line, color = muted, fontSize = 12.sp)
        // The plot, director and cast lines each disappear when their value is null or blank.
        if (!plot.isNullOrBlank()) Text(plot, Modifier.padding(top = 6.dp), color = paper, fontSize = 13.sp, maxLines = 4, overflow = TextOverflow.Ellipsis)
        if (!director.isNullOrBlank()) Text("Director: $director", color = muted, fontSize = 11.sp, maxLines = 1)
        if (!cast.isNullOrBlank()) Text("Cast: $cast", color = muted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** A horizontal row of count focusable cards; a click activates the card at its index. */
@Composable
fun TvRow(
    count: Int,
    modifierAt: (Int) -> Modifier = { Modifier },
    onActivate: (index: Int, focused: Boolean) -> Unit,
    content: @Composable (index: Int, focused: Boolean) -> Unit,
) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(count) { i ->
            val source = remember { MutableInteractionSource() }
            val focused by source.collectIsFocusedAsState()
            Box(
                modifierAt(i).tvFocusable(RoundedCornerShape(12.dp), 1.04f)
                    .clickable(interactionSource = source, indication = null) { onActivate(i, focused) }
                    .background(inkRaised, RoundedCornerShape(12.dp)),
            ) { content(i, focused) }
        }
    }
}
