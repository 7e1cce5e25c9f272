// Stand-in for WordPress Aztec (not served by the registries here): an HTML element's attributes.
package org.wordpress.aztec

import org.xml.sax.helpers.AttributesImpl

class AztecAttributes : AttributesImpl() {

    fun setValue(key: String, value: String) {
        val index = getIndex(key)
        if (index == -1) addAttribute("", key, key, "string", value) else setValue(index, value)
    }
}
