package com.vallelix.feature.emailconfirmation

import com.vallelix.viewmodel.rx.OneShot

/**
 * The screen state of the e-mail confirmation flow, shared by its three screens and its host. Every step's
 * outcome is a one-shot event that the screen showing it reacts to once.
 */
data class EmailConfirmationState(
    /** Null until the network and the user are loaded. */
    val emailConfirmationModel: EmailConfirmationModel? = null,
    /** Whether the typed address is an e-mail address; null before anything was typed. */
    val isEmailValid: Boolean? = null,
    /** The typed address was accepted into the model: send the confirmation mail. */
    val confirmEmailClicked: OneShot<Unit> = OneShot.empty(),
    /** The server mailed the confirmation link. */
    val onEmailSent: OneShot<Unit> = OneShot.empty(),
    /** The address was confirmed: make it primary. */
    val onEmailConfirmationDone: OneShot<Unit> = OneShot.empty(),
    /** The address is now the primary one. */
    val onMakeEmailPrimaryDone: OneShot<Unit> = OneShot.empty(),
    /** A confirmation link opened the flow: confirm its address with its token. */
    val triggerConfirmEmail: OneShot<EmailConfirmationModel> = OneShot.empty(),
    val error: OneShot<Throwable> = OneShot.empty(),
    /** The flow is over (skipped or done): its host closes. */
    val close: OneShot<Unit> = OneShot.empty()
) {
    /** This state with no event pending, the base of the next state. */
    fun withoutEvents(): EmailConfirmationState = EmailConfirmationState(emailConfirmationModel, isEmailValid)
}
