package com.dortarel.edumanage.data.network

/** Levée quand la saisie native n'est pas disponible sur le serveur. */
class SaisieUnavailable : Exception("Saisie native indisponible sur ce serveur.")
