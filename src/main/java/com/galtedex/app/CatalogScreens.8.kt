package com.galtedex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun MineScreen(
    store: LocalStore,
    favorites: () -> Unit,
    history: () -> Unit,
    local: () -> Unit,
    settings: () -> Unit,
    browse: () -> Unit,
    openHistory: (History) -> Unit,
    accounts: AccountManager,
    account: () -> Unit,
) {
    val context = LocalContext.current
    // Collected as state so the account row recomposes whenever the manager emits a new state.
    val accountState by accounts.state.collectAsState()
    // Up to three recent histories, leaving out one fixed series
    val recent = remember { store.histories().filter { it.seriesId != "ser_121b40523c845bf6f9844c0b" }.take(3) }
    var about by remember { mutableStateOf(false) }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(pageGray),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item { mineHeader(settings = settings) }
        item { mineAccount(account = account, state = accountState) }
        item { mineShortcuts(favorites = favorites, local = local, history = history, accounts = accounts, context = context) }
        item { mineRecent(history = history, recent = recent, openHistory = openHistory) }
        item { mineMenu(browse = browse, settings = settings, showAbout = { about = true }) }
        item { mineFooter() }
    }

    // The dialog sits outside the list so it is not scrolled or recycled with the items; both
    // dismiss paths clear the same flag.
    if (about) {
        AlertDialog(
            onDismissRequest = { about = false },
            confirmButton = {
                TextButton(onClick = { about = false }) {
                    aboutConfirmLabel()
                }
            },
            title = { aboutTitle() },
            text = { aboutText() },
        )
    }
}

@Composable
private fun ProfileRow(icon: String, title: String, click: () -> Unit) {
    // The whole fixed-height row is the click target, not just the text.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(58.dp)
            .clickable(onClick = click),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppIcon(icon)
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives the title all width the icons leave, which keeps the chevron pinned to
        // the right edge.
        Text(title, modifier = Modifier.weight(1f), color = darkText, fontSize = 15.sp)
        AppIcon("chevron", Modifier.size(18.dp), mutedText)
    }
}
