package com.dortarel.edumanage.data.push

/** Texte de notification lisible : balises HTML retirées, entités courantes décodées, espaces resserrés. */
fun cleanNotificationText(text: String): String =
    text.replace(Regex("<br\\s*/?>", RegexOption.IGNORE_CASE), "\n")
        .replace(Regex("<[^>]+>"), "")
        .replace("&nbsp;", " ").replace("&quot;", "\"").replace("&#39;", "'")
        .replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")
        .replace(Regex("[ \\t]+"), " ")
        .trim()
