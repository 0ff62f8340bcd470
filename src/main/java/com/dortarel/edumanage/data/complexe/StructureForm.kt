/*
 * Validates and serializes the form for creating or editing a structure. `from` fills the form
 * from a server detail DTO, and `errors` returns one message per invalid field. `toRequest` builds
 * the JSON body: every field on creation, or only the trimmed fields that differ from the original
 * on edit. `hasChanges` reuses `toRequest`, so an unchanged edit gives an empty object and
 * `false`.
 */
package com.dortarel.edumanage.data.complexe

import com.dortarel.edumanage.data.network.ComplexeStructureDetailDto
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Formulaire création / modification d'une structure. */
data class StructureForm(
    val code: String = "",
    val nom: String = "",
    val sigle: String = "",
    val couleur: String = "#1d4ed8",
    val adresse: String = "",
    val telephone: String = "",
    val email: String = "",
    val chefNom: String = "",
    val chefTitre: String = "",
    val modules: Set<String> = emptySet(),
    val seedSections: Boolean = true,
) {
    /** Validation formulaire → erreurs par champ. */
    fun errors(creating: Boolean): Map<String, String> {
        val e = mutableMapOf<String, String>()
        // The code is trimmed and uppercased before matching, so " ab-1 " passes as "AB-1". It is
        // checked only when creating, because `toRequest` sends the code only then.
        val codeN = code.trim().uppercase()
        if (creating && !CODE_REGEX.matches(codeN)) e["code"] = "2 à 30 caractères : lettres, chiffres, _ ou -."
        if (nom.isBlank()) e["nom"] = "Le nom est obligatoire."
        else if (nom.trim().length > 150) e["nom"] = "150 caractères maximum."
        if (sigle.trim().length > 30) e["sigle"] = "30 caractères maximum."
        if (!COLOR_REGEX.matches(couleur.trim())) e["couleur"] = "Couleur au format #RRGGBB."
        // A blank email is accepted. A non-blank one needs text, then one "@", then a dot inside
        // the part after it.
        if (email.isNotBlank() && !EMAIL_REGEX.matches(email.trim())) e["email"] = "Adresse e-mail invalide."
        if (telephone.trim().length > 50) e["telephone"] = "50 caractères maximum."
        if (adresse.trim().length > 500) e["adresse"] = "500 caractères maximum."
        if (chefNom.trim().length > 150) e["chefNom"] = "150 caractères maximum."
        if (chefTitre.trim().length > 100) e["chefTitre"] = "100 caractères maximum."
        return e
    }

    /** Vrai en création, ou si au moins un champ diffère de l'original. */
    fun hasChanges(original: ComplexeStructureDetailDto?): Boolean =
        original == null || toRequest(original).isNotEmpty()

    /** Corps de requête : tout en création, sinon seuls les champs réellement modifiés. */
    fun toRequest(original: ComplexeStructureDetailDto?): JsonObject = buildJsonObject {
        if (original == null) put("code", code.trim().uppercase())
        fun strField(key: String, value: String, originalValue: String?) {
            // A null original counts as empty, so leaving an empty field against a null server
            // value sends nothing.
            if (original == null || value.trim() != (originalValue ?: "").trim()) {
                put(key, value.trim())
            }
        }
        strField("nom", nom, original?.nom)
        strField("sigle", sigle, original?.sigle)
        // The colour is compared without regard to case, so "#1D4ED8" against the original
        // "#1d4ed8" counts as unchanged. When it differs, the lowercased value is sent.
        val conn = couleur.lowercase()
        val connOriginal = original?.couleur?.lowercase()
        strField("couleur", conn, connOriginal)
        strField("adresse", adresse, original?.adresse)
        strField("telephone", telephone, original?.telephone)
        strField("email", email, original?.email)
        strField("chef_etablissement_nom", chefNom, original?.chefNom)
        strField("chef_etablissement_titre", chefTitre, original?.chefTitre)
        // Comparing sets ignores the order of the server's module list and any repeats in it.
        if (original == null || modules != original.modulesActifs.toSet()) {
            put("modules_actifs", buildJsonArray {
                // Modules are emitted in `STRUCTURE_MODULES` order, and any selected code missing
                // from that list is dropped.
                for (code in STRUCTURE_MODULES.map { it.first }) if (modules.contains(code)) add(code)
            })
        }
        // `seed_sections` only matters at creation and is never sent on edit.
        if (original == null) put("seed_sections", seedSections)
    }

    companion object {
        private val CODE_REGEX = Regex("^[A-Z0-9_\\-]{2,30}$")
        private val COLOR_REGEX = Regex("^#[0-9a-fA-F]{6}$")
        private val EMAIL_REGEX = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

        /**
         * `seedSections` keeps its default `true` here, since `toRequest` never sends it for an
         * existing structure.
         */
        fun from(s: ComplexeStructureDetailDto) = StructureForm(
            code = s.code,
            nom = s.nom,
            sigle = s.sigle,
            couleur = s.couleur,
            adresse = s.adresse,
            telephone = s.telephone,
            email = s.email,
            chefNom = s.chefNom,
            chefTitre = s.chefTitre,
            modules = s.modulesActifs.toSet(),
        )
    }
}
