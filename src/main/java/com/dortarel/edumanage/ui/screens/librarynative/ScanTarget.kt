package com.dortarel.edumanage.ui.screens.librarynative

/** Cible d'un scan. */
enum class ScanTarget { ANY, MEMBER, ITEM, RETURN }
