/*
 * Signs a user in or registers them, then stores the returned token and email and moves on to PIN
 * setup. Both buttons share one helper. It checks the fields, runs the given API call in the
 * screen's coroutine scope and turns any failure into an inline error. A dialog edits the API and
 * signaling URLs, and the typed values take effect only when saved; ApiClient then rebuilds its
 * service on next use.
 */
package com.prirarex.cctv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.prirarex.cctv.CCTVApplication
import com.prirarex.cctv.InclusivePopUpLogin
import com.prirarex.cctv.api.ApiClient
import com.prirarex.cctv.api.AuthResponse
import com.prirarex.cctv.api.LoginRequest
import com.prirarex.cctv.api.RegisterRequest
import kotlinx.coroutines.launch
import retrofit2.Response

/** Sign-in and registration; the top bar's settings button opens the server dialog. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LoginScreen(navController: NavHostController) {
    val app = CCTVApplication.instance
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Prefilled with the last saved email, so a returning user only types the password.
    val email = remember { mutableStateOf(app.getUserEmail() ?: "") }
    val password = remember { mutableStateOf("") }
    val message = remember { mutableStateOf<String?>(null) }
    val showServerConfig = remember { mutableStateOf(false) }
    // Both URL fields start from the saved values once and keep their edits across dialog openings
    // while the screen stays.
    val apiUrl = remember { mutableStateOf(app.getApiBaseUrl()) }
    val signalingUrl = remember { mutableStateOf(app.getSignalingUrl()) }

    // call is built by the button and runs only after the blank check passes, so an empty field
    // never reaches the server.
    fun authenticate(call: suspend () -> Response<AuthResponse>) {
        if (email.value.isBlank() || password.value.isBlank()) {
            message.value = "Enter email and password"
            return
        }
        // The scope belongs to this composition, so leaving the screen cancels a request still in
        // flight.
        scope.launch {
            try {
                val response = call()
                val body = response.body()
                // A non-2xx status or a missing body both end here, with the status code shown.
                if (!response.isSuccessful || body == null) {
                    message.value = "Server refused: HTTP ${response.code()}"
                    return@launch
                }
                app.setAuthToken(body.token)
                app.setUserEmail(body.user.email)
                // The stored email comes from the server's reply, and login is removed from the
                // back stack so back cannot return to the form.
                navController.navigate("pin_setup") { popUpTo("login", InclusivePopUpLogin) }
            } catch (e: Exception) {
                message.value = "Connection error: ${e.message}"
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(title = { Text("CCTV") }, actions = { ServerConfigIconContent(showServerConfig)(this) })
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(innerPadding).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("Sign in", style = MaterialTheme.typography.headlineSmall)
            OutlinedTextField(
                value = email.value,
                onValueChange = EmailChangeHandler(email),
                label = { Text("Email") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = password.value,
                onValueChange = { password.value = it },
                label = { Text("Password") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth()
            )
            message.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // The email is trimmed before sending; the password is sent exactly as typed.
            Button(
                onClick = { authenticate { ApiClient.service.login(LoginRequest(email.value.trim(), password.value)) } },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Login") }
            OutlinedButton(
                onClick = { authenticate { ApiClient.service.register(RegisterRequest(email.value.trim(), password.value)) } },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Register") }
        }
    }

    if (showServerConfig.value) {
        // Save trims and stores both URLs, then resets ApiClient so the next call is built on the
        // new API address. The signaling URL is read when a signaling client is created, as on the
        // monitor dashboard. Cancel or dismiss closes without saving, yet the edited text stays in
        // the remembered fields for the next opening.
        AlertDialog(
            onDismissRequest = { showServerConfig.value = false },
            title = { Text("Server") },
            text = {
                Column {
                    // Receives whether the saved API URL equals DOMAIN_API, plus the two URL
                    // states.
                    ConnectionTargetContent(app.getApiBaseUrl() == CCTVApplication.DOMAIN_API, context, apiUrl, signalingUrl)(this)
                    OutlinedTextField(apiUrl.value, ApiUrlSetter(apiUrl), label = { Text("API URL") }, singleLine = true)
                    OutlinedTextField(signalingUrl.value, SignalingUrlSetter(signalingUrl), label = { Text("Signaling URL") }, singleLine = true)
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    app.setApiBaseUrl(apiUrl.value.trim())
                    app.setSignalingUrl(signalingUrl.value.trim())
                    ApiClient.resetService()
                    showServerConfig.value = false
                }) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { showServerConfig.value = false }) { Text("Cancel") } }
        )
    }
}
