/*
 * Keeps the app's UI state in Compose-observable fields and runs most network calls in
 * viewModelScope, writing each result back into those fields. A login or register stores the token
 * and email in Prefs, switches to the main screen and checks for a newer build, while logout
 * clears them and resets the analysis state. Analyzing a photo first shows a thumbnail, then
 * uploads base64 JPEG data with the latest GPS fix and stores the result in current, which chat
 * replies can patch field by field. History and gallery lists, opening a stored item and deleting
 * one go through the same Api. An Unauthorized failure during analysis, list loading or item
 * opening drops the token and returns to login.
 */
package com.peldalor.loc

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.peldalor.loc.data.Prefs
import com.peldalor.loc.location.GpsFix
import com.peldalor.loc.location.LocationTracker
import com.peldalor.loc.net.Api
import com.peldalor.loc.net.AppLatest
import com.peldalor.loc.net.AuthResponse
import com.peldalor.loc.net.HistoryItem
import com.peldalor.loc.net.LocResult
import com.peldalor.loc.net.LocUpdate
import com.peldalor.loc.util.AppUpdater
import com.peldalor.loc.util.Images

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow

/**
 * Log tag used by every Log call in this file.
 */
private const val TAG = "Loc"

/**
 * Extends AndroidViewModel so getApplication() supplies the Context for package info and image
 * loading.
 */
class LocViewModel(app: Application) : AndroidViewModel(app) {
    val prefs = Prefs(app)
    private val api = Api(prefs)
    private val tracker = LocationTracker(app)
    val updater = AppUpdater(app)
    /**
     * Read once per upload by analyzePhoto, so a null fix at that moment sends no GPS.
     */
    val gpsFix: StateFlow<GpsFix?> = tracker.fix

    /**
     * Chosen once at construction: a blank stored token starts on the login screen.
     */
    var screen by mutableStateOf(if (prefs.authToken.isBlank()) Screen.LOGIN else Screen.MAIN)
    /**
     * analyzing spans thumbnail, encoding and upload; error holds the last message from analysis,
     * list, item, visibility and delete failures.
     */
    var analyzing by mutableStateOf(false); var error by mutableStateOf<String?>(null)
    var current by mutableStateOf<LocResult?>(null)
    var currentOwn by mutableStateOf(true)            // owner by default; set from the item when opened
    var previewUri by mutableStateOf<Uri?>(null)
    var photoBitmap by mutableStateOf<Bitmap?>(null)   // the opened photo (main view)
    /**
     * A state list so Compose sees each add and clear; reset, analyzePhoto and openItem empty it.
     */
    val chatMessages = mutableStateListOf<ChatMessage>()
    var chatSending by mutableStateOf(false)
    var attachPhoto by mutableStateOf(false)          // one-shot: attach the photo to the next message

    /**
     * Both lists are replaced wholesale by openList; deleteHistoryItem filters only history.
     */
    var history by mutableStateOf<List<HistoryItem>>(emptyList())
    var gallery by mutableStateOf<List<HistoryItem>>(emptyList())
    var listLoading by mutableStateOf(false)
    var visibilityBusy by mutableStateOf(false)
    var authBusy by mutableStateOf(false)
    var authError by mutableStateOf<String?>(null)
    /**
     * Set only when the server's versionCode is higher than the installed one; startUpdate does
     * nothing while it is null.
     */
    var updateAvailable by mutableStateOf<AppLatest?>(null)

    /**
     * Only a signed-in start checks for updates here; authCall repeats the check after a fresh
     * sign-in.
     */
    init { if (prefs.authToken.isNotBlank()) checkForUpdate() }

    /**
     * Removes the location listener when the ViewModel is destroyed; stop returns at once if start
     * never ran.
     */
    override fun onCleared() { tracker.stop() }

    /**
     * Repeated calls are harmless because the tracker ignores start while already started.
     */
    fun startGps() = tracker.start()

    // ---- auth ----
    fun login(email: String, password: String) = authCall { api.login(email, password) }
    fun register(email: String, password: String) = authCall { api.register(email, password) }

    /**
     * Shared by login and register: authBusy and authError are set before launching, so the form
     * can react at once.
     */
    private fun authCall(block: suspend () -> AuthResponse) {
        authBusy = true; authError = null
        viewModelScope.launch {
            try {
                val auth = block()
                // Stored before the screen switch; Prefs trims both values.
                prefs.authToken = auth.token
                prefs.email = auth.email
                screen = Screen.MAIN
                checkForUpdate()
            } catch (e: Exception) {
                Log.e(TAG, "auth failed", e)
                // A null exception message falls back to a generic text.
                authError = e.message ?: "Authentication failed"
            } finally { authBusy = false }
        }
    }

    /**
     * The server logout is launched without waiting for it; local token, email and analysis state
     * are cleared right away.
     */
    fun logout() {
        viewModelScope.launch { api.logout() }
        prefs.authToken = ""
        prefs.email = ""
        reset()
        screen = Screen.LOGIN
    }

    // ---- in-app update ----
    private fun checkForUpdate() {
        viewModelScope.launch {
            try {
                val latest = api.appLatest()
                val installed = getApplication<Application>().packageManager
                    .getPackageInfo(getApplication<Application>().packageName, 0)
                    .longVersionCode
                // Example: server 12 against installed 11 sets updateAvailable, while 11 against
                // 11 leaves it unchanged.
                if (latest.versionCode > installed) updateAvailable = latest
            } catch (e: Exception) { Log.w(TAG, "update check failed: ${e.message}") }
        }
    }

    /**
     * Uses the current server URL and the version of the remembered latest build.
     */
    fun startUpdate() {
        val latest = updateAvailable ?: return
        updater.downloadAndInstall(prefs.serverUrl, latest.version)
    }

    // ---- analyze ----
    fun reset() { current = null; currentOwn = true; previewUri = null; photoBitmap = null; chatMessages.clear(); error = null }

    /**
     * All state of the previous item is cleared before launching, so nothing from it shows while
     * the new photo loads.
     */
    fun analyzePhoto(uri: Uri) {
        previewUri = uri; error = null; current = null; currentOwn = true; photoBitmap = null; chatMessages.clear(); analyzing = true
        viewModelScope.launch {
            try {
                // Show the photo immediately (downscaled) while the model goes to work.
                photoBitmap = withContext(Dispatchers.IO) { runCatching { Images.thumbnail(getApplication(), uri) }.getOrNull() }
                // A failure while encoding lands in the catch below just like an upload failure.
                val b64 = withContext(Dispatchers.Default) { Images.toUploadBase64(getApplication(), uri) }
                val gps = gpsFix.value?.let { Api.Gps(it.lat, it.lon, it.accuracy) }
                // currentOwn stays true from the reset above, since a fresh analysis belongs to
                // the user.
                current = api.analyze(b64, "image/jpeg", gps)
            } catch (e: Exception) { Log.e(TAG, "analyze failed", e); if (!handleAuthLoss(e)) error = e.message ?: "Analysis failed" }
            finally { analyzing = false }
        }
    }

    /**
     * Needs an item with an id; blank text or a send already in flight is dropped without
     * feedback.
     */
    fun sendChat(text: String) {
        val itemId = current?.id ?: return
        if (text.isBlank() || chatSending) return
        // Shown before the request, so the user's message stays in the list even if the call
        // fails.
        chatMessages.add(ChatMessage("user", text))
        chatSending = true
        val withPhoto = attachPhoto; attachPhoto = false   // send the photo with this one message only
        viewModelScope.launch {
            try {
                val resp = api.chat(itemId, text, withPhoto)
                chatMessages.add(ChatMessage("assistant", resp.text))
                // A reply may carry a LocUpdate that patches the shown identification.
                resp.locUpdate?.let { applyUpdate(it) }
            } catch (e: Exception) {
                Log.e(TAG, "chat failed", e)
                // Failures appear as an assistant message rather than in error.
                chatMessages.add(ChatMessage("assistant", "Error: ${e.message}"))
            } finally { chatSending = false }
        }
    }

    /**
     * Only non-null fields overwrite; an update with just city set keeps name, type and the rest,
     * and nothing happens if current is null.
     */
    private fun applyUpdate(u: LocUpdate) {
        val cur = current ?: return
        current = cur.copy(
            name = u.name ?: cur.name, type = u.type ?: cur.type, city = u.city ?: cur.city,
            country = u.country ?: cur.country, coordinates = u.coordinates ?: cur.coordinates,
            confidence = u.confidence ?: cur.confidence, description = u.description ?: cur.description,
            details = u.details ?: cur.details,
        )
    }

    // ---- cloud history / galleries ----
    // An "Unauthorized" failure means the session is gone: clear the token and go back to login.
    // Returns false for any other failure so the caller can show the error.
    private fun handleAuthLoss(e: Exception): Boolean {
        // Matches by substring of the message, so a null message never counts as an auth loss.
        if (e.message?.contains("Unauthorized") != true) return false
        // Only the token is cleared here; email and current stay until logout or reset.
        prefs.authToken = ""; screen = Screen.LOGIN
        return true
    }

    /**
     * Ignored without an item id or while a change is running; the local flag changes only after
     * the server call succeeds.
     */
    fun toggleVisibility(makePublic: Boolean) {
        val id = current?.id ?: return
        if (visibilityBusy) return
        visibilityBusy = true
        viewModelScope.launch {
            // current is reread after the call, so if it was cleared meanwhile it stays null.
            try { api.setVisibility(id, makePublic); current = current?.copy(public = makePublic) }
            catch (e: Exception) { Log.e(TAG, "visibility failed", e); error = e.message ?: "Cannot change visibility" }
            finally { visibilityBusy = false }
        }
    }

    fun openHistory() = openList(Screen.HISTORY)
    fun openGallery() = openList(Screen.GALLERY)

    /**
     * Switches screen first and loads in the background; the list keeps its old content until the
     * request returns.
     */
    private fun openList(target: Screen) {
        screen = target; listLoading = true
        viewModelScope.launch {
            try {
                if (target == Screen.HISTORY) history = api.history().items else gallery = api.gallery().items
                // error is cleared only when the load succeeds.
                error = null
            }
            catch (e: Exception) { Log.e(TAG, "list failed", e); if (!handleAuthLoss(e)) error = e.message ?: "Cannot load list" }
            finally { listLoading = false }
        }
    }

    /** Open a cloud item: fill `current` (+ its chat + photo) and return to the main view. */
    fun openItem(id: String) {
        // Nothing visible changes until api.item returns, so a failure leaves the current screen
        // and item as they were.
        viewModelScope.launch {
            try {
                val item = api.item(id)
                // Show identification and chat immediately; the photo loads after.
                current = item.result.copy(id = item.id, date = item.date, public = item.public)
                currentOwn = item.own
                // previewUri is cleared because this photo comes from the server, not a local Uri.
                previewUri = null; photoBitmap = null; chatMessages.clear()
                item.messages.forEach { chatMessages.add(ChatMessage(it.role, it.content)) }
                error = null
                screen = Screen.MAIN
                // Child coroutine: the photo arrives after the screen switch, and a download or
                // decode failure only leaves photoBitmap null.
                launch {
                    photoBitmap = runCatching {
                        val bytes = api.photoBytes(id)
                        // decodeByteArray returns null for bytes it cannot decode, which also
                        // leaves no photo.
                        withContext(Dispatchers.Default) { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }
                    }.getOrNull()
                }
            } catch (e: Exception) {
                Log.e(TAG, "openItem failed", e)
                if (!handleAuthLoss(e)) error = e.message ?: "Cannot load item"
            }
        }
    }

    fun deleteHistoryItem(id: String) {
        viewModelScope.launch {
            // Only history is filtered locally after a successful delete; gallery keeps its last
            // list until reloaded.
            try { api.delete(id); history = history.filter { it.id != id } }
            catch (e: Exception) { Log.e(TAG, "delete failed", e); error = e.message ?: "Cannot delete item" }
        }
    }

    /**
     * Suspends in the caller's scope and returns null on any download or decode failure.
     */
    suspend fun photoThumb(id: String): Bitmap? = runCatching {
        val bytes = api.photoBytes(id)
        withContext(Dispatchers.Default) { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }
    }.getOrNull()
}
