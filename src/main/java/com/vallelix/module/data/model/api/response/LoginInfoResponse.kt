package com.vallelix.module.data.model.api.response

import com.google.gson.annotations.SerializedName

/**
 * Which identity provider signs a user in, answered by the login-info endpoint:
 * {"identityProvider": "SAML2", "idpUrl": "https://idp.example/sso", "form": {"SAMLRequest": "..."}}.
 * For SAML2 the app posts the form fields to idpUrl in a web view; for DEFAULT it asks for a
 * password.
 */
class LoginInfoResponse(
    @SerializedName("identityProvider") private val provider: IdentityProvider? = null,
    @SerializedName("idpUrl") private val url: String? = null,
    @SerializedName("form") private val formFields: HashMap<String, String>? = null
) {
    /**
     * Gson matches the JSON value to these names. UNKNOWN is what getIdentityProvider returns when
     * the value is absent or not one of them.
     */
    enum class IdentityProvider { UNKNOWN, DEFAULT, SAML2 }

    /** A provider name the app does not know arrives as null from Gson and reads as UNKNOWN. */
    fun getIdentityProvider(): IdentityProvider = provider ?: IdentityProvider.UNKNOWN

    /**
     * Null when the answer has no idpUrl; the SAML2 path posts the form fields to this address.
     */
    fun getIdpUrl(): String? = url

    /** A HashMap, so callers can pass it on as a Serializable intent extra. */
    fun getForm(): HashMap<String, String> = formFields ?: HashMap()
}
