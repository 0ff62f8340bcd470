/*
 * Renders the signed-in user's profile area as one composable that switches between a summary page
 * and sub-pages (information, security, settings, schools, about, help, device) through a single
 * remembered `section` string. Services come from Koin and are remembered once. Account fields
 * start from stored preferences and are then refreshed silently from the API. A PIN dialog, a
 * photo-source dialog and an update gate are drawn after the page, so they sit on top of whichever
 * section is showing. The shared `message` state carries errors and notices, and every page that
 * prints it shows the latest one, whichever action produced it.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.SubcomposeAsyncImage
import com.dortarel.edumanage.data.config.ConfigStore
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.userFacingMessage
import com.dortarel.edumanage.data.prefs.AppPreferences
import com.dortarel.edumanage.data.sync.SyncEngine
import com.dortarel.edumanage.data.update.AppUpdateInfo
import com.dortarel.edumanage.data.update.AppUpdateService
import com.dortarel.edumanage.platform.AppUpdateInstaller
import com.dortarel.edumanage.platform.appVersionCode
import com.dortarel.edumanage.platform.appVersionName
import com.dortarel.edumanage.platform.BiometricAuth
import com.dortarel.edumanage.platform.SleepGuardController
import com.dortarel.edumanage.security.AppLockManager
import com.dortarel.edumanage.ui.media.PickedImage
import com.dortarel.edumanage.ui.media.rememberCameraCapture
import com.dortarel.edumanage.ui.media.rememberImagePicker
import com.dortarel.edumanage.ui.native_.NativeCard
import com.dortarel.edumanage.ui.native_.NativePage
import com.dortarel.edumanage.ui.native_.NativePalette
import com.dortarel.edumanage.ui.nav.rememberScreenState
import kotlinx.coroutines.launch
import org.koin.compose.getKoin
import java.util.Locale

/**
 * onBack leaves the summary page, onLogout is wired only to the toolbar icon, and onChangeSchool
 * is attached to the schools page. themeMode is the caller's current theme, and onThemeModeChange
 * receives the value chosen by the dark-theme switch.
 */
@Composable
fun ProfileScreen(
    onBack: () -> Unit,
    onLogout: () -> Unit,
    onChangeSchool: () -> Unit,
    themeMode: String = "system",
    onThemeModeChange: (String) -> Unit = {},
    onNavigate: (String) -> Unit = {},
) {
  val koin = getKoin()
  // Each dependency is fetched inside remember, so the Koin lookup runs once while the screen
  // stays composed instead of on every recomposition.
  val prefs = remember { koin.get<AppPreferences>() }
  val store = remember { koin.get<ConfigStore>() }
  val engine = remember { koin.get<SyncEngine>() }
  val client = remember { koin.get<EduApiClient>() }
  val lockManager = remember { koin.get<AppLockManager>() }
  val biometric = remember { koin.get<BiometricAuth>() }
  val schoolWebsiteUrl = rememberSchoolWebsiteUrl()
  var showSchoolWebsiteChooser by remember { mutableStateOf(false) }
  var showSchoolWebsite by remember { mutableStateOf(false) }
  // While the website browser is open it replaces the whole screen: the early return skips every
  // section and dialog below, and the close callback clears the flag to bring the profile back.
  // Both website flags have no effect while no URL is available.
  if (showSchoolWebsite && schoolWebsiteUrl != null) {
    SchoolWebsiteBrowser(
        schoolWebsiteUrl,
        store.load()?.ecoleNom.orEmpty(),
        { showSchoolWebsite = false },
    )
    return
  }
  if (showSchoolWebsiteChooser && schoolWebsiteUrl != null) {
    // The chooser is drawn on top of the normal page. Its first callback switches to the
    // full-screen browser and its second closes the chooser.
    SchoolWebsiteChooser(
        schoolWebsiteUrl,
        store.load()?.ecoleNom.orEmpty(),
        { showSchoolWebsite = true },
        { showSchoolWebsiteChooser = false },
    )
  }
  val sleepGuard = remember { koin.get<SleepGuardController>() }
  val updateService = remember { koin.get<AppUpdateService>() }
  val installer = remember { koin.get<AppUpdateInstaller>() }
  val scope = rememberCoroutineScope()
  val uriHandler = LocalUriHandler.current
  // The configuration is read once and kept, so the school name on the pages does not follow later
  // store changes while this screen stays composed. The website calls above reload it each time
  // instead.
  val config = remember { store.load() }
  var pendingCount by remember { mutableStateOf(engine.pendingCount()) }
  // A blank or missing stored name falls back to "Utilisateur", so the hero text and the photo
  // initial always have something to show.
  var name by remember { mutableStateOf(prefs.userName.orEmpty().ifBlank { "Utilisateur" }) }
  var role by remember { mutableStateOf(prefs.userRole.orEmpty()) }
  var matricule by remember { mutableStateOf(prefs.matricule.orEmpty()) }
  var matriculeInput by remember { mutableStateOf("") }
  var photoUrl by remember { mutableStateOf(prefs.userPhoto.orEmpty()) }
  var photoUploading by remember { mutableStateOf(false) }
  var refreshing by remember { mutableStateOf(false) }
  var syncing by remember { mutableStateOf(false) }
  var message by remember { mutableStateOf<String?>(null) }
  var pinDialog by remember { mutableStateOf(false) }
  // pinStep drives the PIN dialog: 0 collects a new PIN and 1 collects its confirmation. Any other
  // value (the switch uses 2) asks for the current PIN to turn the lock off.
  var pinStep by remember { mutableStateOf(0) }
  var pin by remember { mutableStateOf("") }
  var pinConfirm by remember { mutableStateOf("") }
  // lockOn and bioOn mirror the lock manager. They change only after the manager itself has been
  // updated, so the switches never show a state the manager does not hold.
  var lockOn by remember { mutableStateOf(lockManager.isEnabled) }
  var bioOn by remember { mutableStateOf(lockManager.biometricEnabled) }
  var keepScreenOn by remember { mutableStateOf(prefs.sleepGuardEnabled) }
  // The theme is normalised to lowercase, with blanks mapped to "system". For example, "DARK"
  // becomes "dark" and "" becomes "system".
  var themeSetting by remember {
    mutableStateOf(themeMode.lowercase(Locale.ROOT).ifBlank { "system" })
  }
  val biometricCapability = remember { biometric.methodsLabel() }
  val versionName = remember { appVersionName().ifBlank { "?" } }
  val versionCode = remember { appVersionCode() }
  var checkingUpdate by remember { mutableStateOf(false) }
  var availableUpdate by remember { mutableStateOf<AppUpdateInfo?>(null) }
  // The open section survives leaving and re-entering the screen.
  var section by rememberScreenState<String?>("ProfileScreen.section") { null }

  // Fetches the current account and overwrites each field only when the server sends a value,
  // otherwise keeping the previous one. The matricule edit buffer is reset to the resulting
  // matricule. silent suppresses the error text, which is how the automatic refresh on entry hides
  // failures.
  fun refreshAccount(silent: Boolean) {
    refreshing = true
    scope.launch {
      runCatching { client.getMe() }
          .onSuccess { me ->
            name = me?.displayName ?: name
            role = me?.role ?: role
            matricule = (me?.matricule ?: matricule).orEmpty()
            matriculeInput = matricule
            photoUrl = (me?.photo ?: photoUrl).orEmpty()
          }
          .onFailure { if (!silent) message = it.message }
      // refreshing is cleared after either outcome, which re-enables the refresh button.
      refreshing = false
    }
  }

  // Re-syncs the local setting whenever the caller passes a different themeMode, such as after the
  // switch's callback has been applied upstream.
  LaunchedEffect(themeMode) { themeSetting = themeMode.lowercase(Locale.ROOT).ifBlank { "system" } }

  // Runs once when the screen enters composition.
  LaunchedEffect(Unit) { refreshAccount(silent = true) }

  var photoMenu by remember { mutableStateOf(false) }
  // Camera and gallery feed the same upload flow. The busy flag disables the camera badge. On
  // success the returned URL is stored in preferences and displayed. A failure without a message
  // falls back to a fixed text. The trailing lambda routes capture or picker errors into message.
  val cameraCapture = rememberCameraCapture(
      { picked: PickedImage ->
        photoUploading = true
        message = null
        scope.launch {
          runCatching { client.uploadProfilePhoto(picked) }
              .onSuccess { uploaded ->
                prefs.userPhoto = uploaded
                photoUrl = uploaded
              }
              .onFailure { message = it.message ?: "Upload photo impossible." }
          photoUploading = false
        }
      },
  ) { message = it }
  val galleryPicker = rememberImagePicker(
      { picked: PickedImage ->
        photoUploading = true
        message = null
        scope.launch {
          runCatching { client.uploadProfilePhoto(picked) }
              .onSuccess { uploaded ->
                prefs.userPhoto = uploaded
                photoUrl = uploaded
              }
              .onFailure { message = it.message ?: "Upload photo impossible." }
          photoUploading = false
        }
      },
  ) { message = it }

  // The dialog closes itself before starting the capture or picker, so it is gone when the chosen
  // source returns.
  if (photoMenu) {
    AlertDialog(
        onDismissRequest = { photoMenu = false },
        confirmButton = {
          TextButton(onClick = {
            photoMenu = false
            cameraCapture()
          }) { Text("Appareil photo") }
        },
        dismissButton = {
          TextButton(onClick = {
            photoMenu = false
            galleryPicker()
          }) { Text("Galerie") }
        },
        title = { Text("Photo de profil") },
        text = { Text("Choisissez la source de la photo.") },
    )
  }
  val openPhotoMenu = { photoMenu = true }

  // Exactly one page is shown per composition, and each sub-page's back action sets section to
  // null to return to the summary.
  when (section) {
    "device" -> NativePage("Informations de l'appareil", { section = null }) {
      NativeCard {
        // These rows read preferences directly, so they show stored values rather than the ones
        // refreshed from the API.
        ProfileDetailRow(Icons.Filled.Person, "Utilisateur", prefs.userName.orEmpty(), NativePalette.Blue)
        ProfileDetailRow(Icons.Filled.Badge, "Matricule", prefs.matricule.orEmpty(), NativePalette.Blue)
      }
    }
    "help" -> SupportScreen { section = null }
    "info" -> NativePage("Mes informations", { section = null }) {
      NativeCard {
        ProfilePhoto(name, photoUrl, photoUploading, openPhotoMenu)
        ProfileDetailRow(Icons.Filled.Person, "Nom complet", name, NativePalette.Blue)
        ProfileDetailRow(Icons.Filled.School, "Rôle", role, NativePalette.Blue)
        ProfileDetailRow(Icons.Filled.Badge, "Matricule", matricule, NativePalette.Blue)
        // A manual refresh is not silent, so failures appear in the message line below.
        TextButton(enabled = !refreshing, onClick = { refreshAccount(silent = false) }) {
          Text(if (refreshing) "Actualisation..." else "Actualiser")
        }
        message?.let { Text(it, color = NativePalette.Muted, fontSize = 12.sp) }
      }
    }
    "about" -> NativePage("À propos", { section = null }) {
      NativeCard {
        ProfileDetailRow(Icons.Filled.Info, "Version", "$versionName ($versionCode)", NativePalette.Blue)
        TextButton(
            enabled = !checkingUpdate,
            onClick = {
              checkingUpdate = true
              message = null
              scope.launch {
                // A failed check shows its error in the message line, and the absence of an
                // update ends in the "Application à jour." notice. A non-null result opens the
                // update gate drawn at the bottom of the screen.
                runCatching { updateService.check(ignoreSnooze = true, failOnError = true) }
                    .onSuccess { update ->
                      if (update != null) availableUpdate = update else message = "Application à jour."
                    }
                    .onFailure { message = it.userFacingMessage() }
                checkingUpdate = false
              }
            },
        ) { Text(if (checkingUpdate) "Vérification..." else "Rechercher une mise à jour") }
        // The device page is reached only from here, and its back action returns to the summary
        // rather than to this page.
        TextButton(onClick = { section = "device" }) { Text("Informations de l'appareil") }
        message?.let { Text(it, color = NativePalette.Muted, fontSize = 12.sp) }
      }
    }
    "security" -> NativePage("Sécurité du compte", { section = null }) {
      NativeCard {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
          Box(modifier = Modifier.weight(1f)) {
            ProfileDetailRow(
                Icons.Filled.Lock,
                "Application verrouillée",
                if (lockOn) "Activé" else "Désactivé",
                NativePalette.Blue,
            )
          }
          // The switch never flips lockOn itself. Turning it on starts PIN creation at step 0, and
          // turning it off starts verification at step 2. lockOn changes only when the dialog
          // succeeds, so cancelling leaves the switch where it was. The PIN fields and message are
          // cleared for every new attempt.
          Switch(
              checked = lockOn,
              onCheckedChange = {
                pin = ""
                pinConfirm = ""
                message = null
                // Step 2 asks for the current PIN before disabling the lock.
                pinStep = if (it) 0 else 2
                pinDialog = true
              },
          )
        }
        HorizontalDivider()
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
          Box(modifier = Modifier.weight(1f)) {
            ProfileDetailRow(
                Icons.Filled.Fingerprint,
                "Déverrouillage biométrique",
                biometricCapability,
                NativePalette.Blue,
            )
          }
          // Biometric unlock can be toggled only while the app lock is on. The choice is written
          // to the lock manager first and then mirrored locally.
          Switch(
              checked = bioOn,
              enabled = lockOn,
              onCheckedChange = {
                lockManager.biometricEnabled = it
                bioOn = it
              },
          )
        }
        message?.let { Text(it, color = NativePalette.Muted, fontSize = 12.sp) }
      }
    }
    "settings" -> NativePage("Paramètres de l'application", { section = null }) {
      NativeCard {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
          Text("Thème sombre", modifier = Modifier.weight(1f), color = NativePalette.Text)
          // Only dark versus system is offered, and switching off always yields "system". A
          // "light" setting therefore shows as off, and toggling on then off replaces it with
          // "system".
          Switch(
              checked = themeSetting == "dark",
              onCheckedChange = {
                val next = if (it) "dark" else "system"
                themeSetting = next
                onThemeModeChange(next)
              },
          )
        }
        HorizontalDivider()
        ProfileDetailRow(Icons.Filled.Sync, "Opérations en attente", pendingCount.toString(), NativePalette.Blue)
        TextButton(
            enabled = !syncing,
            onClick = {
              syncing = true
              message = null
              scope.launch {
                // The pending count is re-read after the sync whether it succeeded or failed, so
                // the settings row and the summary subtitle show what is still queued.
                runCatching { engine.syncNow() }.onFailure { message = it.message }
                pendingCount = engine.pendingCount()
                syncing = false
              }
            },
        ) { Text(if (syncing) "Synchronisation..." else "Synchroniser") }
        HorizontalDivider()
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
          Text("Garder l'écran allumé", modifier = Modifier.weight(1f), color = NativePalette.Text)
          // The preference is saved before the controller is toggled, which keeps the stored value
          // and the live behaviour in step.
          Switch(
              checked = keepScreenOn,
              onCheckedChange = {
                keepScreenOn = it
                prefs.sleepGuardEnabled = it
                if (it) sleepGuard.enable() else sleepGuard.disable()
              },
          )
        }
        message?.let { Text(it, color = NativePalette.Muted, fontSize = 12.sp) }
      }
    }
    "schools" -> NativePage("Établissements enregistrés", { section = null }) {
      NativeCard {
        // Lists the one school from the remembered configuration, with the user's role as its
        // subtitle.
        ProfileDetailRow(Icons.Filled.School, config?.ecoleNom.orEmpty(), role, NativePalette.Blue)
        if (schoolWebsiteUrl != null) {
          TextButton(onClick = { showSchoolWebsiteChooser = true }) { Text("Site de l'établissement") }
        }
        TextButton(onClick = onChangeSchool) { Text("Changer d'établissement") }
      }
    }
    null -> NativePage(
        "Mon profil",
        onBack,
        actions = {
          IconButton(onClick = onLogout) {
            Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = "Déconnexion")
          }
        },
    ) {
      // The hero takes the matricule from preferences on each recomposition rather than from the
      // refreshed matricule state. Name, role and photo come from the refreshed state.
      ProfileHero(
          name = name,
          role = role,
          schoolName = config?.ecoleNom.orEmpty(),
          matricule = prefs.matricule.orEmpty(),
          photoUrl = photoUrl,
          locked = lockOn,
          busy = photoUploading,
          onOpenInfo = { section = "info" },
          onPhotoClick = openPhotoMenu,
      )
      message?.let { Text(it, color = NativePalette.Muted, fontSize = 12.sp) }
      NativeCard {
        Box(modifier = Modifier.fillMaxWidth().clickable { section = "security" }) {
          ProfileDetailRow(
              Icons.Filled.Lock,
              "Sécurité du compte",
              if (lockOn) "Verrouillage activé" else "Verrouillage désactivé",
              NativePalette.Blue,
          )
        }
        HorizontalDivider()
        Box(modifier = Modifier.fillMaxWidth().clickable { section = "schools" }) {
          ProfileDetailRow(Icons.Filled.School, "Établissements", "Établissements enregistrés", NativePalette.Blue)
        }
        HorizontalDivider()
        Box(modifier = Modifier.fillMaxWidth().clickable { section = "settings" }) {
          // The subtitle summarises queued work. For example, a pendingCount of 3 shows "3 en
          // attente" and 0 shows "À jour".
          ProfileDetailRow(
              Icons.Filled.Settings,
              "Paramètres de l'application",
              if (pendingCount > 0) "$pendingCount en attente" else "À jour",
              NativePalette.Blue,
          )
        }
        HorizontalDivider()
        Box(modifier = Modifier.fillMaxWidth().clickable { section = "help" }) {
          ProfileDetailRow(
              Icons.AutoMirrored.Filled.HelpOutline,
              "Aide & support",
              "FAQ, documentation et assistance",
              NativePalette.Blue,
          )
        }
        HorizontalDivider()
        Box(modifier = Modifier.fillMaxWidth().clickable { section = "about" }) {
          ProfileDetailRow(Icons.Filled.Info, "À propos de l'application", "Version $versionName", NativePalette.Blue)
        }
      }
    }
    // Unknown sections render nothing.
    else -> Unit
  }

  // Drawn after the page so it overlays any section, with its title following pinStep.
  if (pinDialog) {
    val title = when (pinStep) {
      0 -> "Créer un code PIN"
      1 -> "Confirmer le code PIN"
      else -> "Désactiver le verrouillage"
    }
    // The single text field edits pinConfirm at step 1 and pin otherwise, and it keeps only
    // digits, so typing "12a3" stores "123".
    AlertDialog(
        onDismissRequest = { pinDialog = false },
        confirmButton = {
          TextButton(onClick = {
            when (pinStep) {
              // An empty PIN stays at step 0. Any digits move on to confirmation without enabling
              // anything yet.
              0 -> if (pin.isNotEmpty()) {
                pinStep = 1
                message = null
              }
              // Example: a first entry of "1234" and a confirmation of "1243" show the mismatch
              // text and clear only the confirmation, so step 1 and the first PIN remain for a
              // retry. A matching "1234" enables the lock, and bioOn is then read back from the
              // manager.
              1 -> if (pinConfirm == pin) {
                lockManager.enable(pin)
                lockOn = true
                bioOn = lockManager.biometricEnabled
                pinDialog = false
                message = null
              } else {
                message = "Les codes ne correspondent pas."
                pinConfirm = ""
              }
              else -> if (lockManager.verify(pin)) {
                lockManager.disable()
                lockOn = false
                bioOn = false
                pinDialog = false
                message = null
              } else {
                message = "Code PIN incorrect."
              }
            }
          }) { Text(if (pinStep == 0) "Suivant" else "Valider") }
        },
        dismissButton = {
          TextButton(onClick = { pinDialog = false }) { Text("Annuler") }
        },
        title = { Text(title) },
        text = {
          OutlinedTextField(
              value = if (pinStep == 1) pinConfirm else pin,
              onValueChange = { value ->
                val digits = value.filter { it.isDigit() }
                if (pinStep == 1) pinConfirm = digits else pin = digits
              },
              label = { Text("Code PIN") },
              singleLine = true,
              visualTransformation = PasswordVisualTransformation(),
              keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
          )
        },
    )
  }

  // The gate stays on screen until dismissed. Snoozing passes the remote version code to the
  // update service. Dismissing clears the update only when it is not forced, so a forced update
  // keeps the gate showing.
  availableUpdate?.let { update ->
    AppUpdateGate(
        update,
        installer,
        false,
        { updateService.snooze(update.remote.versionCode) },
        { if (!update.forced) availableUpdate = null },
    )
  }
}

/**
 * Builds the summary card. Tapping the photo badge calls onPhotoClick, and tapping anywhere in the
 * text column calls onOpenInfo. A blank role or school gets placeholder text, and the lock icon
 * appears beside the name only while locked is true.
 */
@Composable
private fun ProfileHero(
    name: String,
    role: String,
    schoolName: String,
    matricule: String,
    photoUrl: String,
    locked: Boolean,
    busy: Boolean,
    onOpenInfo: () -> Unit,
    onPhotoClick: () -> Unit,
) {
  NativeCard {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
      ProfilePhoto(name = name, photoUrl = photoUrl, loading = busy, onClick = onPhotoClick)
      Column(
          modifier = Modifier.weight(1f).clickable(onClick = onOpenInfo),
          verticalArrangement = Arrangement.spacedBy(4.dp),
      ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
          Text(
              name,
              color = NativePalette.Text,
              fontSize = 17.sp,
              fontWeight = FontWeight.Bold,
              maxLines = 2,
              overflow = TextOverflow.Ellipsis,
          )
          if (locked) {
            Icon(Icons.Filled.Lock, null, modifier = Modifier.size(14.dp), tint = NativePalette.Blue)
          }
        }
        Text(role.ifBlank { "Personnel" }, color = NativePalette.Blue, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        Text(
            if (matricule.isBlank()) "Matricule non configuré" else "Matricule: $matricule",
            color = NativePalette.Muted,
            fontSize = 12.sp,
        )
        Text(
            schoolName.ifBlank { "Établissement non configuré" },
            color = NativePalette.Muted,
            fontSize = 12.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
      }
    }
  }
}

@Composable
private fun ProfilePhoto(
    name: String,
    photoUrl: String,
    loading: Boolean = false,
    onClick: () -> Unit = {},
    sizeDp: Dp = 72.dp,
) {
  val resolvedUrl = photoUrl.trim().takeIf {
    it.startsWith("http://", ignoreCase = true) || it.startsWith("https://", ignoreCase = true)
  }
  val fallback: @Composable () -> Unit = {
    Box(
        modifier = Modifier.size(sizeDp).clip(CircleShape).background(NativePalette.soft(NativePalette.Blue)),
        contentAlignment = Alignment.Center,
    ) {
      Text(
          name.trim().firstOrNull()?.uppercase().orEmpty(),
          color = NativePalette.Blue,
          fontSize = 22.sp,
          fontWeight = FontWeight.Bold,
      )
    }
  }
  Box {
    if (resolvedUrl == null) {
      fallback()
    } else {
      // The tinted circle stays behind the image, so the area keeps its shape and colour while the
      // image loads.
      Box(
          modifier = Modifier.size(sizeDp).clip(CircleShape).background(NativePalette.soft(NativePalette.Blue)),
          contentAlignment = Alignment.Center,
      ) {
        SubcomposeAsyncImage(
            model = resolvedUrl,
            contentDescription = name.ifBlank { "Photo de profil" },
            modifier = Modifier.size(sizeDp).clip(CircleShape),
            loading = { fallback() },
            error = { fallback() },
            contentScale = ContentScale.Crop,
        )
      }
    }
    Box(
        modifier = Modifier.align(Alignment.BottomEnd).size(28.dp).clip(CircleShape)
            .background(NativePalette.Blue)
            .clickable(enabled = !loading, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
      Icon(
          Icons.Filled.PhotoCamera,
          contentDescription = "Changer la photo de profil",
          modifier = Modifier.size(13.dp),
          tint = NativePalette.White,
      )
    }
  }
}

/**
 * The icon fills 55% of the badge, so the default 34 dp badge draws an icon of about 18.7 dp. The
 * background uses the soft variant of tone and the icon uses its ink variant.
 */
@Composable
private fun ProfileIconBadge(icon: ImageVector, tone: Color, size: Dp = 34.dp) {
  Box(
      modifier = Modifier.size(size).clip(CircleShape).background(NativePalette.soft(tone)),
      contentAlignment = Alignment.Center,
  ) {
    Icon(
        imageVector = icon,
        contentDescription = null,
        modifier = Modifier.size(size * 0.55f),
        tint = NativePalette.ink(tone),
    )
  }
}

/**
 * Shows one labelled value beside an icon badge. The small muted label sits above the value, which
 * wraps to at most two lines and then ends with an ellipsis.
 */
@Composable
private fun ProfileDetailRow(
    icon: ImageVector,
    label: String,
    value: String,
    tone: Color,
) {
  Row(
      modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(12.dp),
  ) {
    ProfileIconBadge(icon, tone)
    Column(modifier = Modifier.weight(1f)) {
      Text(label, color = NativePalette.Muted, fontSize = 11.sp, fontWeight = FontWeight.Medium)
      Text(
          value,
          color = NativePalette.Text,
          fontSize = 13.sp,
          fontWeight = FontWeight.SemiBold,
          overflow = TextOverflow.Ellipsis,
          maxLines = 2,
      )
    }
  }
}
