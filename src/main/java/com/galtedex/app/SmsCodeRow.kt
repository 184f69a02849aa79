/*
 * Shows a row with a six-digit SMS code field and a send button, driven entirely by state holders
 * passed in from outside. Pressing the button launches a coroutine that asks AccountManager to
 * send a code for the entered phone, along with any earlier challenge id. On success it stores the
 * new challenge id, the normalized phone, the time a resend is allowed and an info message. On
 * failure it sets an error message. The busy flag disables both controls while the request runs,
 * and the button stays disabled until the countdown count reads zero.
 */
package com.galtedex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Every field is shared screen state: phoneState, remainingState and consentState are only read
 * here, while the send path and the field write the others.
 */
class SmsCodeRow(
    private val codeState: MutableState<String>,
    private val scope: CoroutineScope,
    private val challengeState: MutableState<String?>,
    private val accounts: AccountManager,
    private val phoneState: MutableState<String>,
    private val challengePhoneState: MutableState<String?>,
    private val resendAtState: MutableLongState,
    private val busyState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val infoState: MutableState<String?>,
    private val remainingState: MutableIntState,
    private val consentState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedTextField(
                value = codeState.value,
                // Keep only digits, at most six of them
                onValueChange = remember(codeState) {
                    { input: String ->
                        codeState.value = input.filter { it.isDigit() }.take(6)
                    }
                },
                modifier = Modifier.weight(1f),
                enabled = !busyState.value,
                label = { Text("验证码") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
            )
            // Remembered so recompositions reuse one lambda until one of the listed holders is
            // replaced.
            val onSend: () -> Unit = remember(
                scope,
                challengeState,
                accounts,
                phoneState,
                challengePhoneState,
                resendAtState,
            ) {
                {
                // Old messages are cleared first so only this request's outcome is shown.
                busyState.value = true
                errorState.value = null
                infoState.value = null
                scope.launch {
                    runCatching {
                        // The challenge id is null before the first successful send and holds the
                        // last returned id afterwards.
                        accounts.sendCode(phoneState.value, challengeState.value)
                    }.onSuccess { request ->
                        challengeState.value = request.challengeId
                        challengePhoneState.value = request.normalizedPhone
                        // The cooldown is at least one second: a retryAfterSeconds of 0 or less
                        // gives 1000 ms, and 60 gives 60000 ms.
                        val cooldownMs = request.retryAfterSeconds.coerceAtLeast(1) * 1000L
                        // Stored as an absolute wall-clock deadline, for example now plus 60000
                        // for a 60-second wait.
                        resendAtState.longValue = System.currentTimeMillis() + cooldownMs
                        infoState.value = "短信验证码已发送，请查收"
                    }.onFailure { error ->
                        errorState.value = if (error is Exception) accountMessage(error) else error.message
                    }
                    // Runs after success or failure alike, because runCatching absorbs the thrown
                    // error.
                    busyState.value = false
                }
                }
            }
            // Sending needs an idle screen, an expired cooldown, a valid mobile number and consent
            val canSend = !busyState.value &&
                remainingState.intValue == 0 &&
                Regex("1[3-9][0-9]{9}").matches(phoneState.value) &&
                consentState.value
            TextButton(
                onClick = onSend,
                enabled = canSend,
            ) { SmsCodeRowButtonLabel(remainingState) }
        }
    }
}

// "获取验证码", or the seconds left while the cooldown runs.
@Composable
private fun SmsCodeRowButtonLabel(remainingState: MutableIntState) {
    // A remainingState of 42 shows "42 秒后重发"; zero or below shows the request text.
    Text(if (remainingState.intValue > 0) "${remainingState.intValue} 秒后重发" else "获取验证码")
}
