/*
 * Drives a token-based VPN screen by mirroring a TokenViewModel's UI state into views and sending
 * user actions back to the view model. State flows one way from observeState into renderState,
 * which hands off to renderTokenUsage, renderServerList and updateStatusIndicator. View listeners
 * send changes back to the view model, so each render step compares values before writing them.
 * Connecting goes through requestVpnPermissionThenConnect, which may detour through the system VPN
 * consent dialog and resume in handleVpnPermissionResult via the pendingConnect flag. Tokens can
 * also come from a picked document or, in debug builds, from launch extras; both paths store the
 * value in UserKnobs before updating the view model and the input field.
 */
package com.wireguard.android.activity

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.format.Formatter
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.material.button.MaterialButton
import com.wireguard.android.Application
import com.wireguard.android.BuildConfig
import com.wireguard.android.R
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.databinding.ActivityTokenBinding
import com.wireguard.android.util.TokenImportParser
import com.wireguard.android.util.UserKnobs
import com.wireguard.android.viewmodel.ConnectionStatus
import com.wireguard.android.viewmodel.ServerOptionState
import com.wireguard.android.viewmodel.TokenUiState
import com.wireguard.android.viewmodel.TokenViewModel
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TokenActivity : AppCompatActivity() {
    /**
     * Scoped to this activity through viewModels(), so it outlives configuration changes and
     * renderState reapplies its state to the newly inflated views.
     */
    private val viewModel: TokenViewModel by viewModels()
    /**
     * Assigned in onCreate before any listener, collector or launcher callback can touch the
     * views.
     */
    private lateinit var binding: ActivityTokenBinding

    // Set while a connect is waiting for the VPN permission result
    private var pendingConnect = false

    /**
     * The result code is ignored; handleVpnPermissionResult calls VpnService.prepare again to
     * learn whether consent was given.
     */
    private val vpnPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { handleVpnPermissionResult() }
    /**
     * OpenDocument returns null when the picker is dismissed, and in that case nothing is
     * imported.
     */
    private val tokenImportLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null) {
            importTokenFromUri(uri)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTokenBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The title is blanked on both the action bar and the toolbar, so no label shows in the
        // bar.
        setSupportActionBar(binding.tokenToolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        binding.tokenToolbar.title = ""
        binding.tokenToolbar.subtitle = null

        // Listeners are attached before the first render, so renderState's own setText and
        // isChecked writes also reach them; its compare-first guards keep that from feeding back
        // endlessly.
        registerListeners()
        observeState()
        // Runs last, and its work is posted, so the overrides land after the bindings and the
        // state collector are set up.
        applyDebugLaunchOverrides()
    }

    private fun registerListeners() {
        // afterTextChanged fires for typing and for programmatic setText alike, so renders and
        // imports also pass through here; a null Editable is sent as "".
        binding.tokenInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                viewModel.onTokenChanged(s?.toString().orEmpty())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        binding.proxyInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                viewModel.onProxyChanged(s?.toString().orEmpty())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        binding.importTokenButton.setOnClickListener {
            // These filters let the picker offer text, JSON and untyped files; TokenImportParser
            // decides whether the chosen content holds a token.
            tokenImportLauncher.launch(arrayOf("text/*", "application/json", "application/octet-stream"))
        }

        // Each change is forwarded as-is, including the unchecking that renderState performs on
        // the SOCKS switches.
        binding.socksSwitch.setOnCheckedChangeListener { _, checked ->
            viewModel.onSocksEnabledChanged(checked)
        }
        binding.socksRouteToVpnSwitch.setOnCheckedChangeListener { _, checked ->
            viewModel.onSocksRouteToVpnChanged(checked)
        }
        binding.vpnRouteToSocksSwitch.setOnCheckedChangeListener { _, checked ->
            viewModel.onVpnRouteToSocksChanged(checked)
        }
        binding.piHoleSwitch.setOnCheckedChangeListener { _, checked ->
            viewModel.onPiHoleChanged(checked)
        }

        binding.refreshTokenStatusButton.setOnClickListener {
            viewModel.refreshTokenStatusManually()
        }
        binding.refreshServersButton.setOnClickListener {
            viewModel.refreshServersManually()
        }

        binding.connectButton.setOnClickListener {
            // Request VPN permission first if needed, then connect
            requestVpnPermissionThenConnect()
        }
    }

    private fun observeState() {
        lifecycleScope.launch {
            // Collection is cancelled when the activity drops below STARTED and restarted when it
            // returns, so nothing is rendered while the screen is stopped.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.uiState.collect { state ->
                    renderState(state)
                }
            }
        }
    }

    private fun renderState(state: TokenUiState) {
        // Comparing first avoids overwriting what the user just typed, which would move the cursor
        // and re-fire the watcher; when the text does differ, the cursor is put at the end.
        if (binding.tokenInput.text?.toString() != state.token) {
            binding.tokenInput.setText(state.token)
            binding.tokenInput.setSelection(state.token.length)
        }
        if (binding.proxyInput.text?.toString() != state.proxy) {
            binding.proxyInput.setText(state.proxy)
            binding.proxyInput.setSelection(state.proxy.length)
        }

        // The three SOCKS switches are kept unchecked and disabled whatever the state holds;
        // unchecking one here fires its listener with false.
        if (binding.socksSwitch.isChecked) {
            binding.socksSwitch.isChecked = false
        }
        if (binding.socksRouteToVpnSwitch.isChecked) {
            binding.socksRouteToVpnSwitch.isChecked = false
        }
        if (binding.vpnRouteToSocksSwitch.isChecked) {
            binding.vpnRouteToSocksSwitch.isChecked = false
        }
        // Only the Pi-hole switch follows state; checking for a difference first avoids a
        // redundant listener callback.
        if (binding.piHoleSwitch.isChecked != state.piHoleEnabled) {
            binding.piHoleSwitch.isChecked = state.piHoleEnabled
        }
        binding.socksSwitch.isEnabled = false
        binding.socksRouteToVpnSwitch.isEnabled = false
        binding.vpnRouteToSocksSwitch.isEnabled = false

        binding.connectButton.isEnabled = state.isConnectEnabled
        updateLabel(binding.connectButton, state.connectButtonState)
        // A status message is either a string resource id or literal text, and both are resolved
        // here.
        binding.statusText.text = when (val message = state.currentStatusMessage) {
            is TokenUiState.StatusMessage.Resource -> getString(message.resId)
            is TokenUiState.StatusMessage.Text -> message.value
        }
        updateStatusIndicator(state.connectionStatus)
        renderTokenUsage(state)
        renderServerList(state)
    }

    private fun renderTokenUsage(state: TokenUiState) {
        binding.refreshTokenStatusButton.isEnabled = !state.tokenStatusRefreshing
        // While a refresh runs, the button is disabled to block overlapping refreshes and shows
        // the button_connecting string.
        binding.refreshTokenStatusButton.text = if (state.tokenStatusRefreshing) {
            getString(R.string.button_connecting)
        } else {
            getString(R.string.button_refresh)
        }

        val tokenStatus = state.tokenStatus
        // Branches in priority order: a known status shows byte totals plus details, then the
        // refreshing text, then the error text, and otherwise "unavailable" with an empty detail.
        if (tokenStatus != null) {
            binding.tokenUsageSummary.text = getString(
                R.string.token_usage_summary,
                formatBytes(tokenStatus.remainingBytes),
                formatBytes(tokenStatus.usedBytes),
                formatBytes(tokenStatus.totalBytes)
            )

            // Parts are joined with " · ", so a status, an expiry and an error give "status ·
            // expires · error"; a blank expiry or error is left out.
            val details = mutableListOf<String>()
            details += getString(
                R.string.token_usage_detail_status,
                tokenStatus.status
            )
            tokenStatus.expiresAt?.takeIf { it.isNotBlank() }?.let {
                details += getString(R.string.token_usage_detail_expires, it)
            }
            state.tokenStatusError?.takeIf { it.isNotBlank() }?.let {
                details += it
            }
            binding.tokenUsageDetail.text = details.joinToString(" · ")
        } else if (state.tokenStatusRefreshing) {
            binding.tokenUsageSummary.text = getString(R.string.token_usage_refreshing)
            binding.tokenUsageDetail.text = ""
        } else if (!state.tokenStatusError.isNullOrBlank()) {
            binding.tokenUsageSummary.text = getString(R.string.token_usage_unavailable)
            binding.tokenUsageDetail.text = state.tokenStatusError
        } else {
            binding.tokenUsageSummary.text = getString(R.string.token_usage_unavailable)
            binding.tokenUsageDetail.text = ""
        }

        // The detail turns to the dropped colour when there is error text or the status is
        // "expired" or "not_found" in any case; a null status compares unequal and stays muted.
        val detailColor = when {
            !state.tokenStatusError.isNullOrBlank() -> R.color.vader_status_dropped
            state.tokenStatus?.status.equals("expired", ignoreCase = true) -> R.color.vader_status_dropped
            state.tokenStatus?.status.equals("not_found", ignoreCase = true) -> R.color.vader_status_dropped
            else -> R.color.vader_text_muted
        }
        binding.tokenUsageDetail.setTextColor(ContextCompat.getColor(this, detailColor))
        // Typeface.create with NORMAL resets the current family's style before the bold or normal
        // style is applied, so switching back from bold works.
        binding.tokenUsageDetail.setTypeface(
            Typeface.create(binding.tokenUsageDetail.typeface, Typeface.NORMAL),
            if (detailColor == R.color.vader_status_dropped) {
                Typeface.BOLD
            } else {
                Typeface.NORMAL
            }
        )
    }

    private fun renderServerList(state: TokenUiState) {
        binding.refreshServersButton.isEnabled = !state.serversRefreshing

        val selectedHost = state.selectedServer
        // Precedence: error text, then the selected server's display name, then loading, then
        // empty, otherwise blank.
        binding.serverSelectionStatus.text = when {
            !state.serversError.isNullOrBlank() -> state.serversError
            selectedHost != null -> getString(
                R.string.server_list_selected,
                selectedHost.displayName()
            )
            state.serversRefreshing -> getString(R.string.server_list_loading)
            state.servers.isEmpty() -> getString(R.string.server_list_empty)
            else -> ""
        }
        binding.serverSelectionStatus.setTextColor(
            ContextCompat.getColor(
                this,
                if (state.serversError.isNullOrBlank()) {
                    R.color.vader_text_muted
                } else {
                    R.color.vader_status_dropped
                }
            )
        )
        binding.serverSelectionStatus.setTypeface(
            Typeface.create(binding.serverSelectionStatus.typeface, Typeface.NORMAL),
            if (state.serversError.isNullOrBlank()) {
                Typeface.NORMAL
            } else {
                Typeface.BOLD
            }
        )

        // Covers only the selected host, the refreshing flag, the error and each hostname with its
        // load; for example "a|false||a:12.5|b:40.0". A change to a label or an endpoint alone
        // does not alter it.
        val signature = buildString {
            append(state.selectedServerHost)
            append('|')
            append(state.serversRefreshing)
            append('|')
            append(state.serversError.orEmpty())
            state.servers.forEach { server ->
                append('|')
                append(server.hostname)
                append(':')
                append(server.loadPercent)
            }
        }

        // The container's tag holds the last signature; when it matches, the buttons on screen are
        // current and the rebuild, which recreates every button, is skipped.
        if (binding.serverListContainer.tag == signature) {
            return
        }
        binding.serverListContainer.tag = signature
        binding.serverListContainer.removeAllViews()

        // With no servers, a single subtle text row takes the place of the buttons and reads
        // loading or empty depending on the refreshing flag.
        if (state.servers.isEmpty()) {
            val emptyText = TextView(this).apply {
                text = if (state.serversRefreshing) {
                    getString(R.string.server_list_loading)
                } else {
                    getString(R.string.server_list_empty)
                }
                setTextColor(ContextCompat.getColor(this@TokenActivity, R.color.vader_text_subtle))
            }
            binding.serverListContainer.addView(emptyText)
            return
        }

        // A server is marked selected when its hostname equals selectedServerHost; the index only
        // decides the top margin.
        state.servers.forEachIndexed { index, server ->
            val button = createServerButton(
                server = server,
                selected = server.hostname == state.selectedServerHost,
                index = index
            )
            binding.serverListContainer.addView(button)
        }
    }

    private fun importTokenFromUri(uri: Uri) {
        lifecycleScope.launch {
            // Only the read and parse run on Dispatchers.IO; the toasts and view updates continue
            // on the main thread in lifecycleScope.
            val importedToken = runCatching {
                withContext(Dispatchers.IO) {
                    // A null stream yields null, which the blank check below treats as invalid;
                    // use closes the reader either way.
                    contentResolver.openInputStream(uri)?.bufferedReader(Charsets.UTF_8)?.use { reader ->
                        TokenImportParser.extract(reader.readText())
                    }
                }
            }.getOrElse { error ->
                Log.e(TAG, "Failed to read imported token file", error)
                // On a read failure the error is logged and shown, and null is returned so the
                // blank check below ends the import.
                Toast.makeText(
                    this@TokenActivity,
                    getString(
                        R.string.token_import_error,
                        error.message ?: "read failed"
                    ),
                    Toast.LENGTH_LONG
                ).show()
                null
            }

            // When extraction gives nothing usable, the stored and displayed token stay as they
            // were.
            if (importedToken.isNullOrBlank()) {
                Toast.makeText(
                    this@TokenActivity,
                    getString(R.string.token_import_invalid),
                    Toast.LENGTH_LONG
                ).show()
                return@launch
            }

            // The token is saved first, then pushed to the view model and then to the field, whose
            // watcher reports the same value again.
            UserKnobs.setAccessToken(importedToken)
            viewModel.onTokenChanged(importedToken)
            binding.tokenInput.setText(importedToken)
            binding.tokenInput.setSelection(importedToken.length)
            Toast.makeText(
                this@TokenActivity,
                getString(R.string.token_import_success),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Builds one full-width outlined button per server, styled by whether it is the selected one.
     */
    private fun createServerButton(
        server: ServerOptionState,
        selected: Boolean,
        index: Int
    ): MaterialButton {
        return MaterialButton(
            this,
            null,
            com.google.android.material.R.attr.materialButtonOutlinedStyle
        ).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                // Only buttons after the first get a 12dp gap above them.
                if (index > 0) {
                    topMargin = dpToPx(12)
                }
            }
            isAllCaps = false
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
            textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            minHeight = dpToPx(72)
            // The default vertical insets are cleared so the drawn shape fills the whole 72dp
            // minimum height.
            insetTop = 0
            insetBottom = 0
            cornerRadius = dpToPx(18)
            strokeWidth = dpToPx(1)
            // A selected server gets the soft accent fill and the accent stroke; the others get
            // the raised surface fill and the strong outline.
            backgroundTintList = ColorStateList.valueOf(
                ContextCompat.getColor(
                    this@TokenActivity,
                    if (selected) R.color.vader_accent_soft else R.color.vader_surface_raised
                )
            )
            strokeColor = ColorStateList.valueOf(
                ContextCompat.getColor(
                    this@TokenActivity,
                    if (selected) R.color.vader_accent else R.color.vader_surface_outline_strong
                )
            )
            setTextColor(ContextCompat.getColor(this@TokenActivity, R.color.vader_text_primary))
            rippleColor = ColorStateList.valueOf(
                ContextCompat.getColor(this@TokenActivity, R.color.vader_accent_soft)
            )
            text = buildServerButtonText(server)
            // A click only reports the hostname; the highlight moves on the next render, once
            // selectedServerHost changes the signature.
            setOnClickListener {
                viewModel.onServerSelected(server.hostname)
            }
        }
    }

    /**
     * Joins a non-blank endpoint and a finite load with " • " under the display name; a load of
     * 37.6 is rounded to 38. A NaN or infinite load is skipped, and with neither part only the
     * name is shown.
     */
    private fun buildServerButtonText(server: ServerOptionState): String {
        val parts = mutableListOf<String>()
        server.endpoint?.takeIf { it.isNotBlank() }?.let(parts::add)
        if (server.loadPercent.isFinite()) {
            parts += getString(R.string.server_list_load, server.loadPercent.roundToInt())
        }
        val summary = parts.joinToString(" • ")
        return if (summary.isBlank()) {
            server.displayName()
        } else {
            "${server.displayName()}\n$summary"
        }
    }

    private fun formatBytes(bytes: Long): String {
        // Negative counts are clamped to 0 before being formatted as a short size.
        return Formatter.formatShortFileSize(this, bytes.coerceAtLeast(0))
    }

    /**
     * For example, 12dp at density 2.75 gives 33.0, which rounds to 33px.
     */
    private fun dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).roundToInt()

    private fun updateStatusIndicator(status: ConnectionStatus) {
        // Connected gets the connected colour and any Error gets the dropped colour; every other
        // status shows idle.
        val dotColor = when (status) {
            ConnectionStatus.Connected -> R.color.vader_status_connected
            is ConnectionStatus.Error -> R.color.vader_status_dropped
            else -> R.color.vader_status_idle
        }

        ViewCompat.setBackgroundTintList(
            binding.statusIndicator,
            ColorStateList.valueOf(ContextCompat.getColor(this, dotColor))
        )

        // The status text is red and bold only for Error.
        val textColor = if (status is ConnectionStatus.Error) {
            R.color.vader_status_dropped
        } else {
            R.color.vader_text_primary
        }
        binding.statusText.setTextColor(ContextCompat.getColor(this, textColor))
        binding.statusText.setTypeface(
            Typeface.create(binding.statusText.typeface, Typeface.NORMAL),
            if (status is ConnectionStatus.Error) {
                Typeface.BOLD
            } else {
                Typeface.NORMAL
            }
        )
    }

    private fun applyDebugLaunchOverrides() {
        // Overrides apply only in debug builds.
        if (!BuildConfig.DEBUG) return

        // An empty token is dropped after trimming, but an empty proxy is kept so that it can
        // clear the stored proxy below.
        val token = intent.getStringExtra(EXTRA_TOKEN)?.trim()?.takeIf { it.isNotEmpty() }
        val proxy = intent.getStringExtra(EXTRA_PROXY)?.trim()
        // hasExtra is needed to tell an absent extra apart from false, since getBooleanExtra
        // returns the false default in both cases.
        val hasPiHoleOverride = intent.hasExtra(EXTRA_PIHOLE_ENABLED)
        val piHoleEnabled = intent.getBooleanExtra(EXTRA_PIHOLE_ENABLED, false)
        val autoConnect = intent.getBooleanExtra(EXTRA_AUTO_CONNECT, false)

        // Auto-connect on its own does nothing; at least one other override must be present.
        if (token == null && proxy == null && !hasPiHoleOverride) return

        // Posting to the root view defers the work until after onCreate has returned.
        binding.root.post {
            lifecycleScope.launch {
                if (token != null) {
                    UserKnobs.setAccessToken(token)
                    viewModel.onTokenChanged(token)
                    binding.tokenInput.setText(token)
                    binding.tokenInput.setSelection(token.length)
                    Log.i(TAG, "Applied debug token override")
                }

                if (proxy != null) {
                    // A blank proxy is stored as null, while the field and the view model get the
                    // trimmed string.
                    UserKnobs.setProxy(proxy.takeIf { it.isNotBlank() })
                    viewModel.onProxyChanged(proxy)
                    binding.proxyInput.setText(proxy)
                    binding.proxyInput.setSelection(proxy.length)
                    Log.i(TAG, "Applied debug proxy override")
                }

                if (hasPiHoleOverride) {
                    UserKnobs.setPiholeEnabled(piHoleEnabled)
                    viewModel.onPiHoleChanged(piHoleEnabled)
                    binding.piHoleSwitch.isChecked = piHoleEnabled
                    Log.i(TAG, "Applied debug Pi-hole override: $piHoleEnabled")
                }

                if (autoConnect) {
                    Log.i(TAG, "Applied debug auto-connect override")
                    // Posted again, so the connect runs after the overrides above have been
                    // applied.
                    binding.root.post { requestVpnPermissionThenConnect() }
                }
            }
        }
    }

    /**
     * Request VPN permission first, then connect after permission is granted.
     */
    private fun requestVpnPermissionThenConnect() {
        lifecycleScope.launch {
            // Set before the consent check, so a result arriving from the dialog knows a connect
            // is waiting.
            pendingConnect = true

            // Check if we already have VPN permission
            val backend = Application.getBackend()
            // Only GoBackend is checked for consent; any other backend connects straight away.
            if (backend is GoBackend) {
                // prepare returns null once consent has been given, otherwise the intent that
                // opens the consent dialog.
                val intent = GoBackend.VpnService.prepare(this@TokenActivity)
                if (intent != null) {
                    // Need to request permission - launch the permission dialog
                    vpnPermissionLauncher.launch(intent)
                    return@launch
                }
            }

            // Permission already granted, connect immediately
            pendingConnect = false
            viewModel.onConnectClicked()
        }
    }

    /**
     * Handle the result from the VPN permission dialog.
     * If granted, connect. If denied, show error.
     */
    private fun handleVpnPermissionResult() {
        lifecycleScope.launch {
            val backend = Application.getBackend()
            if (backend is GoBackend) {
                // A non-null intent after the dialog means consent is still missing, which is
                // treated as a denial.
                val intent = GoBackend.VpnService.prepare(this@TokenActivity)
                if (intent != null) {
                    // Permission denied by user
                    pendingConnect = false
                    Toast.makeText(
                        this@TokenActivity,
                        getString(R.string.vpn_not_authorized_error),
                        Toast.LENGTH_LONG
                    ).show()
                    return@launch
                }
            }

            // Permission granted - proceed with connection
            if (pendingConnect) {
                pendingConnect = false
                viewModel.onConnectClicked()
            }
        }
    }

    /**
     * Maps each of the three button states to its label string.
     */
    private fun updateLabel(button: MaterialButton, state: TokenUiState.ConnectButtonState) {
        button.text = when (state) {
            TokenUiState.ConnectButtonState.Connect ->
                button.context.getString(R.string.button_connect)
            TokenUiState.ConnectButtonState.Loading ->
                button.context.getString(R.string.button_connecting)
            TokenUiState.ConnectButtonState.Disconnect ->
                button.context.getString(R.string.button_disconnect)
        }
    }

    /**
     * Intent extra keys read only by applyDebugLaunchOverrides, and TAG for log lines.
     */
    companion object {
        private const val EXTRA_TOKEN = "vadervpn.debug.EXTRA_TOKEN"
        private const val EXTRA_PROXY = "vadervpn.debug.EXTRA_PROXY"
        private const val EXTRA_PIHOLE_ENABLED = "vadervpn.debug.EXTRA_PIHOLE_ENABLED"
        private const val EXTRA_AUTO_CONNECT = "vadervpn.debug.EXTRA_AUTO_CONNECT"
        private const val TAG = "TokenActivity"
    }
}

/**
 * A trimmed non-blank label wins; otherwise region and city give "EU - Paris" when both are set,
 * then either one alone, then the hostname.
 */
private fun ServerOptionState.displayName(): String {
    val normalizedLabel = label?.trim().orEmpty()
    if (normalizedLabel.isNotBlank()) return normalizedLabel
    return when {
        region.isNotBlank() && city.isNotBlank() -> "$region - $city"
        city.isNotBlank() -> city
        region.isNotBlank() -> region
        else -> hostname
    }
}
