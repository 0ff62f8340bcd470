package com.dortarel.edumanage.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable

// Garantie anti-crash « unique keys » : si deux entrées d'une liste à clés ont
// la même clé, LazyColumn plante à l'exécution (« Key "…" was already used »).
// Ces helpers ne requièrent plus de clés uniques : on en reconstruit une
// incrémentée pour les doublons.
// Utilisation : dans un LazyListScope, remplacer items(list, key = {…}){…}
// par uniqueItems(list, key = {…}){…}
// (import de com.dortarel.edumanage.ui.components.uniqueItems).

fun <T> uniqueKeys(items: List<T>, key: (T) -> Any): List<Any> {
    // Counts how many times each key has been seen so far. Keys [a, b, a, a] become [a, b, "a#1",
    // "a#2"].
    val seen = HashMap<Any, Int>()
    return items.map { item ->
        val k = key(item)
        val n = seen.getOrElse(k) { 0 }
        seen[k] = n + 1
        // The first occurrence keeps its raw key, so lists without duplicates get exactly the keys
        // they supplied.
        if (n == 0) k else "$k#$n"   // doublon → clé distincte et stable
    }
}

inline fun <T> LazyListScope.uniqueItems(
    items: List<T>,
    noinline key: (T) -> Any,
    crossinline itemContent: @Composable LazyItemScope.(T) -> Unit,
) {
    // Keys are computed once per call, then looked up by index instead of calling key again for
    // each item.
    val ks = uniqueKeys(items, key)
    items(items.size, key = { ks[it] }) { i -> itemContent(items[i]) }
}

inline fun <T> LazyListScope.uniqueItemsIndexed(
    items: List<T>,
    noinline key: (idx: Int, T) -> Any,
    crossinline itemContent: @Composable LazyItemScope.(idx: Int, T) -> Unit,
) {
    // Indices are passed so the caller's key receives both the position and the item.
    val ks = uniqueKeys(items.indices.toList()) { i -> key(i, items[i]) }
    items(items.size, key = { ks[it] }) { i -> itemContent(i, items[i]) }
}
