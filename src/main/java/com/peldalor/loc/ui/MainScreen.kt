/*
 * Runs the home flow of a photo-identification screen in Compose and picks one of three views from
 * LocViewModel state: a start view with camera and gallery buttons, a progress view while analysis
 * runs, and a scrollable result view. Both photo sources use activity-result launchers, and each
 * ends by passing a Uri to viewModel.analyzePhoto. The branch on screen then follows the view
 * model's analyzing and current fields. The result view reads the current record, GPS fix and chat
 * state from that same view model. It sends changes back through toggleVisibility, sendChat and
 * the attachPhoto flag.
 */
package com.peldalor.loc.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.peldalor.loc.ChatMessage
import com.peldalor.loc.LocViewModel
import com.peldalor.loc.net.AppLatest
import com.peldalor.loc.util.UpdateState
import java.io.File

// Top-level router for the home screen: idle CTA -> analyzing spinner -> result sheet.
@Composable
fun MainScreen(viewModel: LocViewModel) {
    // The context supplies the cache directory and the package name that onCamera uses to build
    // the FileProvider authority.
    val context = LocalContext.current

    // holds the uri so the camera writes into it before we know the result; saved, as the activity
    // may be recreated while the camera app is in front
    var cameraUri by rememberSaveable { mutableStateOf<Uri?>(null) }
    // TakePicture writes into the Uri given at launch and returns only a success flag, so the
    // callback reads cameraUri back. When the flag is false, for example because the user
    // cancelled, nothing is analyzed.
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok) cameraUri?.let { viewModel.analyzePhoto(it) }
    }
    // The picker returns null when the user backs out, and only a non-null Uri is analyzed.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        uri?.let { viewModel.analyzePhoto(it) }
    }

    // Each tap builds a new file named from the current millisecond time, so a later capture does
    // not reuse an earlier capture's file.
    val onCamera: () -> Unit = {
        try {
            val dir = File(context.cacheDir, "photos").also { it.mkdirs() }
            val file = File(dir, "capture_${System.currentTimeMillis()}.jpg")
            // The authority must match a FileProvider declared for this package. getUriForFile
            // throws when the file lies outside that provider's configured paths, which the catch
            // below shows as an error.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
            // The Uri is stored before launch because the takePicture callback reads it and does
            // not receive it.
            cameraUri = uri
            takePicture.launch(uri)
        } catch (_: Exception) {
            // capture is skipped when the file or launcher fails, and the home screen says so
            viewModel.error = "Cannot open the camera"
        }
    }
    // ImageOnly limits the system picker to images, so videos cannot be chosen.
    val onGallery: () -> Unit = {
        pickImage.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }

    when {
        // The spinner is checked first, so it shows even while an older result is still held in
        // current. A non-null current then shows the result, and otherwise the home view appears.
        viewModel.analyzing -> AnalyzingContent(viewModel)
        viewModel.current != null -> ResultContent(viewModel)
        else -> HomeContent(viewModel, onCamera, onGallery)
    }
}

@Composable
private fun HomeContent(viewModel: LocViewModel, onCamera: () -> Unit, onGallery: () -> Unit) {
    // collectAsState recomposes this view whenever the GPS flow or the updater flow emits a new
    // value.
    val fix by viewModel.gpsFix.collectAsState()
    val updateState by viewModel.updater.state.collectAsState()
    val available: AppLatest? = viewModel.updateAvailable

    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The banner shows when an update is known or the updater is in any state other than Idle.
        // With no update and the updater Idle, it is hidden.
        if (available != null || updateState !is UpdateState.Idle) {
            // A download shows its percent, a failure offers a retry, and every other state offers
            // to install the reported version.
            val label = when (val s = updateState) {
                is UpdateState.Downloading -> "Downloading update… ${s.percent}%"
                is UpdateState.Error -> "Update failed — tap to retry"
                else -> "Update available (v${available?.version}) — tap to install"
            }
            // Taps are ignored during a download, so startUpdate cannot be started a second time.
            // In the Error state the banner stays tappable, which gives the retry.
            val tappable = updateState !is UpdateState.Downloading
            Surface(
                modifier = Modifier.fillMaxWidth().then(
                    if (tappable) Modifier.clickable { viewModel.startUpdate() } else Modifier
                ),
                shape = RoundedCornerShape(14.dp),
                color = Accent.copy(alpha = 0.15f)
            ) {
                Text(
                    label,
                    modifier = Modifier.padding(12.dp),
                    color = Accent,
                    style = MaterialTheme.typography.labelMedium,
                    textAlign = TextAlign.Center
                )
            }
            Spacer(Modifier.height(24.dp))
        }

        Box(
            modifier = Modifier.size(96.dp).background(Accent.copy(alpha = 0.12f), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Icon(Icons.Filled.Place, contentDescription = null, modifier = Modifier.size(48.dp), tint = Accent)
        }
        Spacer(Modifier.height(24.dp))
        Text("What is this place?", textAlign = TextAlign.Center, style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(8.dp))
        Text(
            "Snap a building, a monument or a street sign — get its story.",
            color = TextSecondary,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium
        )
        Spacer(Modifier.height(40.dp))

        Button(onClick = onCamera, modifier = Modifier.fillMaxWidth().height(58.dp), shape = RoundedCornerShape(16.dp)) {
            Icon(Icons.Filled.CameraAlt, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text("Take a photo")
        }
        Spacer(Modifier.height(12.dp))
        OutlinedButton(onClick = onGallery, modifier = Modifier.fillMaxWidth().height(52.dp), shape = RoundedCornerShape(16.dp)) {
            Icon(Icons.Filled.PhotoLibrary, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text("Choose from gallery")
        }

        Spacer(Modifier.height(24.dp))
        // toInt truncates the accuracy toward zero, so a fix accurate to 12.8 m reads "±12m". With
        // no fix yet, the text says it is still waiting.
        val gpsText = fix?.let { "GPS lock ±${it.accuracy.toInt()}m" } ?: "Waiting for GPS..."
        Text(gpsText, color = TextSecondary, style = MaterialTheme.typography.labelSmall)

        // The error set by onCamera, or any other error the view model holds, appears under the
        // GPS line.
        viewModel.error?.let {
            Spacer(Modifier.height(12.dp))
            Text(it, color = Red, textAlign = TextAlign.Center)
        }
    }
}

@Composable
private fun AnalyzingContent(viewModel: LocViewModel) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Without a decoded bitmap, the view shows only the spinner and the caption.
        viewModel.photoBitmap?.let {
            Image(
                bitmap = it.asImageBitmap(),
                contentDescription = "Photo",
                modifier = Modifier.fillMaxWidth().height(320.dp).clip(RoundedCornerShape(20.dp)),
                contentScale = ContentScale.Crop
            )
            Spacer(Modifier.height(32.dp))
        }
        CircularProgressIndicator()
        Spacer(Modifier.height(16.dp))
        Text("Identifying this place...", color = TextSecondary)
    }
}

@Composable
private fun ResultContent(viewModel: LocViewModel) {
    val fix by viewModel.gpsFix.collectAsState()
    // Returns early if current turned null between MainScreen's check and this composition, so the
    // code below can treat r as non-null.
    val r = viewModel.current ?: return

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)
    ) {
        viewModel.photoBitmap?.let {
            Image(
                bitmap = it.asImageBitmap(),
                contentDescription = "Photo",
                modifier = Modifier.fillMaxWidth().height(220.dp).clip(RoundedCornerShape(20.dp)),
                contentScale = ContentScale.Crop
            )
            Spacer(Modifier.height(16.dp))
        }

        Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = Surface1) {
            Column(modifier = Modifier.padding(20.dp)) {
                // A blank name falls back to a placeholder, so the heading is never empty.
                Text(r.name.ifBlank { "Unknown place" }, style = MaterialTheme.typography.headlineSmall)
                // listOfNotNull drops missing parts: with no city the line shows only the country,
                // and with neither the string is empty and the line is skipped.
                val place = listOfNotNull(r.city, r.country).joinToString(", ")
                if (place.isNotBlank()) {
                    Spacer(Modifier.height(2.dp))
                    Text(place, color = TextSecondary, style = MaterialTheme.typography.bodyMedium)
                }
                r.date?.let {
                    Spacer(Modifier.height(2.dp))
                    // take(16) keeps the date and the hours and minutes of an ISO-style timestamp,
                    // dropping seconds and zone. Replacing "T" then turns the separator into " at
                    // ".
                    Text(it.take(16).replace("T", " at "), color = TextSecondary, style = MaterialTheme.typography.labelSmall)
                }
                Spacer(Modifier.height(10.dp))
                ConfidenceChip(r.confidence)
                if (r.description.isNotBlank()) {
                    Spacer(Modifier.height(14.dp))
                    Text(r.description, style = MaterialTheme.typography.bodyMedium)
                }
                if (r.details.isNotBlank()) {
                    Spacer(Modifier.height(10.dp))
                    Text(r.details, color = TextSecondary, style = MaterialTheme.typography.bodySmall)
                }
            }
        }

        // The visibility switch appears only for the user's own record that has an id. It is
        // disabled while visibilityBusy is set, so a second toggle cannot start before the first
        // one finishes.
        if (viewModel.currentOwn && r.id != null) {
            Spacer(Modifier.height(8.dp))
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Switch(
                    checked = r.public,
                    onCheckedChange = { viewModel.toggleVisibility(it) },
                    enabled = !viewModel.visibilityBusy
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    if (r.public) "Public — visible in the gallery" else "Private — only you can see it",
                    color = TextSecondary,
                    style = MaterialTheme.typography.labelMedium
                )
            }
        }

        // The map is drawn only when the result has coordinates, and it also gets the live GPS
        // fix.
        r.coordinates?.let { coords ->
            Spacer(Modifier.height(16.dp))
            MapPanel(
                fix,
                coords,
                r.name,
                Modifier.fillMaxWidth().height(180.dp).clip(RoundedCornerShape(20.dp))
            )
        }

        // Follow-up chat is offered only on the user's own results.
        if (viewModel.currentOwn) {
            Spacer(Modifier.height(16.dp))
            ChatSection(viewModel)
        }

        Spacer(Modifier.height(32.dp))
    }
}

@Composable
private fun ConfidenceChip(confidence: String) {
    // Any value other than exactly "high" or "medium", including another casing or an empty
    // string, is shown as low confidence in red.
    val (label, bg, fg) = when (confidence) {
        "high" -> Triple("High confidence", Green.copy(alpha = 0.15f), Green)
        "medium" -> Triple("Medium confidence", Yellow.copy(alpha = 0.15f), Yellow)
        else -> Triple("Low confidence", Red.copy(alpha = 0.15f), Red)
    }
    Text(
        label,
        modifier = Modifier.background(bg, RoundedCornerShape(50)).padding(horizontal = 10.dp, vertical = 4.dp),
        color = fg,
        style = MaterialTheme.typography.labelSmall
    )
}

@Composable
private fun ChatSection(viewModel: LocViewModel) {
    // The draft survives recomposition but not activity recreation, because it uses remember and
    // not rememberSaveable.
    var input by remember { mutableStateOf("") }
    Column {
        if (viewModel.chatMessages.isNotEmpty()) {
            Text(
                "Conversation",
                modifier = Modifier.padding(vertical = 8.dp),
                color = TextSecondary,
                style = MaterialTheme.typography.labelMedium
            )
        }
        // Every message is composed inside the parent scroll column, in list order, with no lazy
        // list.
        viewModel.chatMessages.forEach { ChatBubble(it) }
        // A placeholder bubble shows while a reply is pending.
        if (viewModel.chatSending) {
            Text("...", modifier = Modifier.padding(8.dp), color = TextSecondary)
        }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = input,
                onValueChange = { input = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("Ask about this place...") },
                maxLines = 3,
                shape = RoundedCornerShape(16.dp)
            )
            Spacer(Modifier.width(8.dp))
            Button(
                onClick = {
                    viewModel.sendChat(input.trim())
                    input = ""
                },
                enabled = input.isNotBlank() && !viewModel.chatSending,
                shape = RoundedCornerShape(16.dp)
            ) {
                Icon(Icons.Filled.Send, contentDescription = "Send")
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The checkbox state lives on the view model and not in local state.
            Checkbox(checked = viewModel.attachPhoto, onCheckedChange = { viewModel.attachPhoto = it })
            Text(
                "Send the photo with my question",
                color = TextSecondary,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

@Composable
private fun ChatBubble(message: ChatMessage) {
    // Messages with role "user" are drawn right-aligned on the accent color, and every other role
    // is drawn left-aligned as a reply.
    val user = message.role == "user"
    Box(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        contentAlignment = if (user) Alignment.CenterEnd else Alignment.CenterStart
    ) {
        Text(
            message.text,
            modifier = Modifier
                .widthIn(max = 300.dp)
                .background(if (user) Accent else Surface2, RoundedCornerShape(14.dp))
                .padding(horizontal = 14.dp, vertical = 10.dp),
            color = if (user) Color.White else TextPrimary,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
