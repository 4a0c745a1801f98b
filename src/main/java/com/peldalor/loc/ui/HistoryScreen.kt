package com.peldalor.loc.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.peldalor.loc.LocViewModel
import com.peldalor.loc.net.HistoryItem

// The user's own entries: open one, or delete it.
@Composable
fun HistoryScreen(viewModel: LocViewModel) {
    Column(Modifier.fillMaxSize()) {
        viewModel.error?.let {
            Text(it, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp), color = Red)
        }
        // Loading is checked first, as in GalleryScreen.
        when {
            viewModel.listLoading -> Column(
                modifier = Modifier.fillMaxSize().padding(32.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) { CircularProgressIndicator() }

            viewModel.history.isEmpty() -> Text(
                text = "No places yet. Take a photo to identify your first one.",
                modifier = Modifier.fillMaxWidth().padding(32.dp),
                color = TextSecondary,
            )

            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                items(viewModel.history, key = { it.id }) { item ->
                    HistoryRow(viewModel, item)
                }
            }
        }
    }
}

@Composable
private fun HistoryRow(viewModel: LocViewModel, item: HistoryItem) {
    Surface(
        modifier = Modifier.fillMaxWidth().clickable { viewModel.openItem(item.id) },
        shape = RoundedCornerShape(16.dp),
        color = Surface1,
    ) {
        Row(
            modifier = Modifier.padding(start = 14.dp, top = 10.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(item.name.ifBlank { "Unknown" }, style = MaterialTheme.typography.titleSmall)
                val where = listOfNotNull(item.city, item.country).joinToString(", ")
                if (where.isNotBlank()) {
                    Text(where, style = MaterialTheme.typography.bodySmall, color = TextSecondary)
                }
                Text(
                    "${item.date.take(10)} · ${if (item.public) "Public" else "Private"}",
                    style = MaterialTheme.typography.labelSmall,
                    color = TextSecondary,
                )
            }
            // The row goes only once the server has deleted the entry.
            IconButton(onClick = { viewModel.deleteHistoryItem(item.id) }) {
                Icon(Icons.Default.Delete, contentDescription = "Delete", tint = Red)
            }
        }
    }
}
