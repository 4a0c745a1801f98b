/*
 * Shows the public gallery from the view model in one of three states: a spinner while the list
 * loads, a hint when it is empty, or a scrolling list of cards. Each card loads its own thumbnail
 * in the background, keyed by the item id. The card shows the name, location and date, and a tap
 * opens the item through the view model.
 */
package com.peldalor.loc.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.peldalor.loc.LocViewModel
import com.peldalor.loc.net.HistoryItem

@Composable
fun GalleryScreen(viewModel: LocViewModel) {
    // Loading is checked before emptiness, so an empty gallery that is still loading shows the
    // spinner instead of the empty-state message.
    when {
        viewModel.listLoading -> Column(
            modifier = Modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) { CircularProgressIndicator() }

        viewModel.gallery.isEmpty() -> Text(
            text = "No public places yet. Make one of your entries public to see it here.",
            modifier = Modifier.fillMaxWidth().padding(32.dp),
            color = TextSecondary,
        )

        else -> LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Keying by id keeps each card's state, including its loaded thumbnail, with the same
            // item when the list changes; duplicate ids make LazyColumn throw.
            items(viewModel.gallery, key = { it.id }) { item ->
                GalleryCard(viewModel, item)
            }
        }
    }
}

@Composable
private fun GalleryCard(viewModel: LocViewModel, item: HistoryItem) {
    // Thumbnail is loaded asynchronously; null until it arrives
    val bitmap by produceState<Bitmap?>(null, item.id) {
        // The producer restarts whenever item.id changes, so a recycled card never keeps another
        // item's thumbnail; a null result leaves the card text-only.
        value = viewModel.photoThumb(item.id)
    }
    Surface(
        modifier = Modifier.fillMaxWidth().clickable { viewModel.openItem(item.id) },
        shape = RoundedCornerShape(16.dp),
        color = Surface1,
    ) {
        Column(horizontalAlignment = Alignment.Start) {
            // The image is omitted entirely while the bitmap is null, so the card grows by 160dp
            // once the thumbnail arrives.
            bitmap?.let { bmp ->
                Image(
                    bitmap = bmp.asImageBitmap(),
                    contentDescription = item.name,
                    modifier = Modifier.fillMaxWidth().height(160.dp),
                    contentScale = ContentScale.Crop,
                )
            }
            Column(
                modifier = Modifier.padding(14.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // A blank name, including one of only spaces, falls back to "Unknown".
                Text(
                    item.name.ifBlank { "Unknown" },
                    style = MaterialTheme.typography.titleSmall,
                )
                // Example: city "Lyon" and country "France" give "Lyon, France"; a null city gives
                // just "France"; both null give an empty string, which hides the row below.
                val where = listOfNotNull(item.city, item.country).joinToString(", ")
                if (where.isNotBlank()) {
                    Text(
                        where,
                        style = MaterialTheme.typography.bodySmall,
                        color = TextSecondary,
                    )
                }
                // Only the first 10 characters of the date are shown
                Text(
                    item.date.take(10),
                    style = MaterialTheme.typography.labelSmall,
                    color = TextSecondary,
                )
            }
        }
    }
}
