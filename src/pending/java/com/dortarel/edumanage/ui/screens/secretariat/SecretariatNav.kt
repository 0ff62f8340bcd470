/*
 * Models where the secretariat screen can be: its hub, or one section picked by integer id.
 */
package com.dortarel.edumanage.ui.screens.secretariat

/** Navigation interne (Hub ↔ Section). */
internal sealed class SecretariatNav {
    data object Hub : SecretariatNav()
    data class Section(val id: Int) : SecretariatNav()
}
