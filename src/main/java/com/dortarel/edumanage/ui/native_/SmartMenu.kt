/*
 * Ranks menu entries against a typed query and keeps an on-device usage log to surface favourites.
 * A query becomes stemmed terms through terms(), and score() rates each term against an entry's
 * normalized label and search text, taking the better of a direct match or its best synonym from
 * INTENTS. Usage is stored in AppPreferences.menuUsage as newline-separated "key|count|lastMillis"
 * lines. record() rewrites that string, while usageCounts() and favorites() only read it through
 * parse(). keyOf() must return the same key for a node when recording and when looking it up, or
 * stored counts never match the available entries.
 */
package com.dortarel.edumanage.ui.native_

import com.dortarel.edumanage.data.network.MenuNode
import com.dortarel.edumanage.data.prefs.AppPreferences
import kotlinx.datetime.Clock

/**
 * Moteur « menu intelligent » — 100% local, entièrement sur l'appareil (aucune donnée
 * n'est envoyée et aucun réseau n'est utilisé pour la recherche).
 *
 *  • **Normalisation & racinisation légère** : pluriels/flexions.
 *  • **Dictionnaire de synonymes métier** (vocabulaire d'un logiciel scolaire) : la
 *    recherche comprend le sens et le langage courant.
 *  • **Score de pertinence** : préfixe > contient > synonyme, avec bonus de fréquence
 *    et décroissance temporelle (ce qu'on a utilisé *souvent et récemment* remonte).
 *  • **Conservation locale** des fonctions les plus utilisées (top « Favoris »).
 */
object SmartMenu {

    // ─── Pondérations ──────────────────────────────────────────────────────────
    private const val W_PREFIX = 4.0
    /**
     * Direct matches outrank synonym matches: label prefix 4.0 > haystack substring 2.5 > synonym
     * in label 1.6 > synonym in haystack 0.8. So a term found itself always beats one reached only
     * through INTENTS.
     */
    private const val W_CONTAINS = 2.5
    private const val W_SYNONYM = 1.6
    private const val W_HAYSTACK = 0.8
    /**
     * Added once per entry, and only when every query term scored above zero.
     */
    private const val W_ALL_BONUS = 3.0
    /**
     * Points per recorded use, with usage capped at 10, so frequency adds at most 1.5 and cannot
     * outweigh a single prefix match.
     */
    private const val W_FREQ = 0.15
    /**
     * Age in days at which a favourite's weight halves: count / (1 + age/30). For example, 8 uses
     * 30 days ago weigh 4.0.
     */
    private const val W_RECENCY = 30.0

    // ─── Mots à ignorer (bruit linguistique) ───────────────────────────────────
    private val STOP = setOf(
        "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "",
    )

    // ─── Dictionnaire de synonymes (radical → termes associés) ─────────────────
    // Vocabulaire scolaire. Une entrée par concept.
    private val INTENTS: Map<String, List<String>> = mapOf(
        // ── Notes & cotes ───────────────────────────────────────────────────
        "note" to listOf("note", "cote", "evaluation", "saisie", "cahier", "centralisation"),
        "cote" to listOf("cote", "note", "evaluation", "cahier", "saisie"),
        "point" to listOf("cote", "note", "fiche", "points", "evaluation"),
        "interrogation" to listOf("cahier", "cote", "evaluation"),
        "devoir" to listOf("cahier", "cote", "devoir", "evaluation"),
        "examen" to listOf("examen", "evaluation", "cote", "note"),
        "cahier" to listOf("cahier", "cote"),
        "evaluation" to listOf("evaluation", "cote", "note", "saisie"),
        "ponderation" to listOf("ponderation", "programme", "maxima"),
        // ── Bulletins & résultats ───────────────────────────────────────────
        "bulletin" to listOf("bulletin", "proclamation", "palmares", "deliberation", "resultat"),
        "resultat" to listOf("resultat", "proclamation", "palmares", "bulletin"),
        "proclamation" to listOf("proclamation", "palmares", "resultat"),
        "eleve" to listOf("eleve", "classe", "dossier", "inscription", "liste"),
        "enfant" to listOf("eleve", "enfant", "famille"),
        // ── Dossier élève — identité & accès ────────────────────────────────
        "identifiant" to listOf("identifiant", "acces", "code", "dossier", "identite", "classe"),
        "acces" to listOf("acces", "code", "identifiant"),
        "code" to listOf("code", "acces", "identifiant", "famille"),
        "motdepasse" to listOf("acces", "code", "identifiant", "mot de passe", "securite"),
        "identite" to listOf("identite", "dossier", "fiche", "classe"),
        "" to listOf("identite", "fiche", "profil", "dossier"),
        "fiche" to listOf("fiche", "identite", "liste", "dossier"),
        "photo" to listOf("photo", "dossier", "carte", "classe"),
        "carte" to listOf("carte", "badge"),
        // ── Gestion / correction ────────────────────────────────────────────
        "modifier" to listOf("gestion", "gerer", "dossier", "modifier", "edition", "classe"),
        "corriger" to listOf("gestion", "gerer", "dossier", "corriger", "classe"),
        "changer" to listOf("gestion", "gerer", "modifier", "parametre"),
        // ── Inscriptions ────────────────────────────────────────────────────
        "inscrire" to listOf("inscription", "inscrire", "nouvel", "classe"),
        "inscription" to listOf("inscription", "eleve"),
        "abandon" to listOf("abandon", "depart", "dossier", "classe"),
        "transfert" to listOf("transfert", "deplacer", "classe"),
        // ── Organisation (classes, cours, salles) ───────────────────────────
        "classe" to listOf("classe", "salle", "titulaire"),
        "salle" to listOf("salle", "classe", "cours"),
        "cours" to listOf("cours", "attribution", "salle"),
        "attribution" to listOf("attribution", "cours"),
        // ── Présences ───────────────────────────────────────────────────────
        "appel" to listOf("presence", "appel"),
        "absence" to listOf("presence", "absence", "appel", "justification"),
        "presence" to listOf("presence", "appel"),
        "retard" to listOf("presence", "retard", "discipline"),
        "horaire" to listOf("horaire", "planning", "emploi"),
        "emploi" to listOf("horaire", "emploi", "planning"),
        "planning" to listOf("planning", "horaire"),
        // ── Comptabilité & frais ────────────────────────────────────────────
        "payer" to listOf("paiement", "frais", "caisse", "encaissement", "recu"),
        "paiement" to listOf("paiement", "frais", "caisse", "recu"),
        "frais" to listOf("frais", "paiement", "minerval"),
        "minerval" to listOf("frais", "paiement", "minerval"),
        "dette" to listOf("dette", "retard", "recouvrement", "solde"),
        "recu" to listOf("recu", "facture", "paiement"),
        "caisse" to listOf("caisse", "tresorerie", "depense", "recette"),
        "depense" to listOf("depense", "caisse", "sortie"),
        "salaire" to listOf("salaire", "paie", "comptabilite", "avance", "prime"),
        "paie" to listOf("salaire", "paie"),
        // ── Discipline ──────────────────────────────────────────────────────
        "discipline" to listOf("discipline", "incident", "sanction", "conduite"),
        "sanction" to listOf("sanction", "discipline", "incident"),
        "incident" to listOf("incident", "discipline"),
        "conduite" to listOf("conduite", "discipline"),
        // ── Communication ───────────────────────────────────────────────────
        "message" to listOf("message", "messagerie", "communique", "notification"),
        "ecrire" to listOf("message", "messagerie", "communique"),
        "communique" to listOf("communique", "annonce", "notification"),
        "annonce" to listOf("annonce", "communique"),
        // ── Rapports & impressions ──────────────────────────────────────────
        "imprimer" to listOf("imprimer", "impression", "liste", "fiche", "rapport"),
        "liste" to listOf("liste", "fiche", "effectif"),
        // ── Bibliothèque ────────────────────────────────────────────────────
        "livre" to listOf("bibliotheque", "livre", "catalogue", "pret"),
        "bibliotheque" to listOf("bibliotheque", "catalogue", "pret"),
        "pret" to listOf("pret", "retour", "bibliotheque"),
        // ── Personnel ───────────────────────────────────────────────────────
        "enseignant" to listOf("enseignant", "personnel", "titulaire"),
        "professeur" to listOf("enseignant", "personnel"),
        "personnel" to listOf("personnel", "enseignant", "agent"),
        // ── Utilisateurs ────────────────────────────────────────────────────
        "utilisateur" to listOf("utilisateur", "compte", "acces", "role"),
        "compte" to listOf("compte", "profil", "utilisateur"),
        "profil" to listOf("profil", "compte"),
        "appareil" to listOf("appareil", "session", "securite"),
        // ── Divers ──────────────────────────────────────────────────────────
        "parametre" to listOf("parametre", "configuration", "reglage"),
        "statistique" to listOf("statistique", "rapport", "tableau", "analyse"),
        "rapport" to listOf("rapport", "statistique", "bilan"),
        "ressource" to listOf("ressource", "pedagogique"),
    )

    /** Racinisation légère FR/EN (pluriels, flexions courantes). */
    private fun stem(word: String): String {
        // Irregular forms are mapped first. The generic plural trim below then only sees the
        // mapped word, so "eleves" becomes "eleve" through the table rather than through trimming.
        var w = word
        // Formes irrégulières / fréquentes → radical central.
        w = when (w) {
            "élèves", "eleves" -> "eleve"
            "paiements", "payement" -> "paiement"
            "paye" -> "paie"
            "absents", "absences", "absent" -> "absence"
            "editer", "edit", "modification" -> "modifier"
            "logins", "login", "identifiants" -> "identifiant"
            "cotation", "coter", "cotes" -> "cote"
            "noter", "notes", "noté", "notee" -> "note"
            "presences", "present" -> "presence"
            "password", "passe" -> "motdepasse"
            "correction" -> "corriger"
            "bulletins" -> "bulletin"
            else -> w
        }
        // Pluriel générique (si le radical tronqué est connu).
        if (w.length > 4 && w.endsWith("") &&
            INTENTS.containsKey(w.dropLast(1))
        ) {
            // Drops one trailing character when the word is longer than 4 and the shortened form
            // is an INTENTS key. For example, "salles" (6 chars) becomes "salle". Words whose
            // trimmed form is not a key are left unchanged.
            w = w.dropLast(1)
        }
        // The result need not be an INTENTS key. Such a term then scores only on direct label or
        // haystack matches, with no synonyms.
        return w
    }

    /** Termes de recherche normalisés (sans mots vides, sans doublons, racinisés). */
    fun terms(query: String): List<String> =
        normalizeSearch(query).split(*charArrayOf())
            .filter { it.isNotBlank() && it !in STOP }
            .map(::stem)
            .distinct()

    /**
     * Score de pertinence d'une fonction pour la requête.
     * @param haystack texte de recherche normalisé de la fonction.
     * @param usage nombre d'utilisations de la fonction (plafonné à 10 pour le bonus).
     */
    fun score(terms: List<String>, label: String, haystack: String, usage: Int = 0): Double {
        // Shortcut only: with no terms, hits would stay 0 and the method would return 0.0 anyway.
        // This skips normalizing the label.
        if (terms.isEmpty()) return 0.0
        val labelNorm = normalizeSearch(label)
        // Word list used for the prefix test. Synonym checks below use the whole labelNorm string
        // instead.
        val labelWords = labelNorm.split(*charArrayOf())
        var total = 0.0
        var hits = 0
        for (term in terms) {
            // The branch order makes a prefix hit win over a plain haystack hit for the same term.
            // The two scores are never summed.
            val s = when {
                labelWords.any { it.startsWith(term) } -> W_PREFIX
                haystack.contains(term) -> W_CONTAINS
                else -> 0.0
            }
            // Synonymes : le terme évoque un terme du libellé, ou un terme lié du haystack.
            val synBest = (INTENTS[term] ?: emptyList()).maxOfOrNull { syn ->
                when {
                    // Plain substring containment on the whole label, so a synonym can also match
                    // inside a longer word.
                    labelNorm.contains(syn) -> W_SYNONYM
                    haystack.contains(syn) -> W_HAYSTACK
                    else -> 0.0
                }
            } ?: 0.0
            // A term contributes only its best single signal. A term that hits directly and
            // through a synonym counts once, at the higher weight.
            val termScore = maxOf(s, synBest)
            total += termScore
            // hits counts terms that matched in any way. It drives both the zero cutoff and the
            // all-terms bonus.
            if (termScore > 0) hits++
        }
        // An entry matching no term scores 0 even if heavily used, so frequency alone never lifts
        // unrelated entries.
        if (hits == 0) return 0.0
        // Worked example: two terms scoring 4.0 (prefix) and 1.6 (synonym) give 5.6. Both hit, so
        // +3.0 gives 8.6. With usage 25 capped to 10, +1.5 makes the final score 10.1.
        if (hits == terms.size) total += W_ALL_BONUS // tous les mots présents : bonus
        return total + minOf(usage, 10) * W_FREQ
    }

    // ─── Conservation locale des fonctions fréquentes (Favoris) ────────────────
    fun keyOf(node: MenuNode): String {
        // The key falls back from key, to url, to label, each time when the previous one is blank.
        val k = node.key.ifBlank { node.url ?: "" }.ifBlank { node.label }
        // '|' and newline are the field and record separators in menuUsage. Leaving them in a key
        // would make parse() split the stored line wrongly.
        return k.replace('|', '/').replace('\n', ' ')
    }

    /** Enregistre l'usage d'une fonction : compteur + dernier accès (dédup par clé). */
    fun record(prefs: AppPreferences, node: MenuNode) {
        // Only leaf entries, those with no children, are counted. Opening a submenu is not
        // recorded.
        if (node.children.isNotEmpty()) return
        val k = keyOf(node)
        // A blank key could not be matched back to a node, so nothing is stored.
        if (k.isBlank()) return
        val map = parse(prefs.menuUsage)
        // Epoch milliseconds, the unit favorites() uses to compute age in days.
        val now = Clock.System.now().toEpochMilliseconds()
        val prev = map[k]
        // A new key starts at count 1. An existing key gets count + 1, and its timestamp is
        // replaced rather than kept.
        map[k] = (prev?.first ?: 0) + 1 to now
        // Trimming sorts by last access, not by count, and keeps 40 entries. A heavily used but
        // long-unused entry can therefore be dropped and lose its whole count.
        prefs.menuUsage = map.entries
            .sortedByDescending { it.value.second } // les plus récents d'abord
            .take(40)
            .joinToString("\n") { "${it.key}|${it.value.first}|${it.value.second}" }
    }

    /** Compteur d'usage par clé de fonction (pour le score de fréquence). */
    fun usageCounts(prefs: AppPreferences): Map<String, Int> =
        parse(prefs.menuUsage).mapValues { it.value.first }

    /** Top `limit` fonctions les plus fréquentes (pondérées par la décroissance temporelle). */
    fun favorites(prefs: AppPreferences, available: List<MenuNode>, limit: Int = 4): List<MenuNode> {
        // The entire log is read here. Entries whose keys match no available node are skipped but
        // stay stored.
        val usage = parse(prefs.menuUsage)
        // An empty log gives no favourites, before any node map is built.
        if (usage.isEmpty()) return emptyList()
        val now = Clock.System.now().toEpochMilliseconds()
        // If two available nodes share a key, associateBy keeps the last one, so only that node
        // can appear as the favourite.
        val byKey = available.associateBy { keyOf(it) }
        return usage.mapNotNull { (k, v) ->
            val node = byKey[k] ?: return@mapNotNull null
            // Negative ages, from a timestamp later than now, are clamped to 0. 86_400_000 is
            // milliseconds per day.
            val ageDays = ((now - v.second).coerceAtLeast(0)) / 86_400_000.0
            // Worked example: 6 uses, last one 15 days ago, gives 6 / (1 + 15/30) = 4.0. After
            // this, blank labels are filtered out, the rest are sorted by weight, and the first
            // limit are kept.
            node to (v.first.toDouble() / (1.0 + ageDays / W_RECENCY))
        }.filter { it.first.label.isNotBlank() }
         .sortedByDescending { it.second }
         .take(limit)
         .map { it.first }
    }

    /**
     * Empty input yields one empty line, which has a single field and is dropped, so the map is
     * empty. For duplicate keys, associate keeps the last line.
     */
    private fun parse(raw: String): MutableMap<String, Pair<Int, Long>> =
        raw.lines().mapNotNull { line ->
            val p = line.split('|')
            // Lines with fewer than 3 fields are discarded and extra fields are ignored. A
            // non-numeric count or timestamp becomes 0 instead of failing.
            if (p.size < 3) null
            else p[0] to ((p[1].toIntOrNull() ?: 0) to (p[2].toLongOrNull() ?: 0L))
        }.associate { it }.toMutableMap()
}
