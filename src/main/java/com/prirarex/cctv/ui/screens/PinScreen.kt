/*
 * Gates the app behind a numeric PIN, with two modes that share one form. SETUP stores whatever
 * non-empty digits are typed and reports success at once. ENTER compares the input with the stored
 * PIN and clears the field on a mismatch. Logout is always offered and is left entirely to the
 * caller.
 */
package com.prirarex.cctv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.prirarex.cctv.CCTVApplication

/**
 * Selects the title, the button label and what a press does.
 */
enum class PinScreenMode { ENTER, SETUP }

/** SETUP saves the PIN typed; ENTER checks it against the saved one. */
@Composable
fun PinScreen(mode: PinScreenMode, onPinSuccess: () -> Unit, onLogout: () -> Unit) {
    val app = CCTVApplication.instance
    var pin by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(if (mode == PinScreenMode.SETUP) "Set a PIN" else "Enter PIN", style = MaterialTheme.typography.headlineSmall)
        // Non-digits are dropped from every edit, so pasting 12a3 leaves 123; no length limit is
        // applied.
        OutlinedTextField(
            value = pin,
            onValueChange = { pin = it.filter(Char::isDigit) },
            label = { Text("PIN") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            modifier = Modifier.fillMaxWidth()
        )
        message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Button(
            onClick = {
                when {
                    // The empty check runs first, so neither mode can save or compare an empty
                    // PIN.
                    pin.isEmpty() -> message = "Enter a PIN"
                    // Setup saves before calling onPinSuccess, so the next screen already sees a
                    // stored PIN.
                    mode == PinScreenMode.SETUP -> { app.setPinCode(pin); onPinSuccess() }
                    // A match unlocks; any other input falls to the else branch, which clears the
                    // field so the whole PIN must be typed again.
                    pin == app.getPinCode() -> onPinSuccess()
                    else -> { message = "Wrong PIN"; pin = "" }
                }
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text(if (mode == PinScreenMode.SETUP) "Save PIN" else "Unlock") }
        TextButton(onClick = onLogout, modifier = Modifier.fillMaxWidth()) { Text("Logout") }
    }
}
