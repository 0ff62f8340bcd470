/*
 * Renders a card with a caption, the app's schoolCode in large extra-bold text, and a status line
 * that depends on whether the app is active.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.data.network.SubMobileApp
import com.dortarel.edumanage.ui.native_.NativePalette

@Composable
private fun SchoolCodeCard(app: SubMobileApp) {
	NativeCard {
		Text("Code de recherche de l'école dans l'application", color = NativePalette.muted, fontSize = 12.sp)
		Text(app.schoolCode, color = NativePalette.text, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
		// When active is false, the text says that publication is still to be completed from
		// billing rather than confirming it.
		Text(
			if (app.active) "Votre école est publiée dans l'application." else "Publication de l'école à finaliser depuis la facturation.",
			color = NativePalette.muted,
			fontSize = 12.sp
		)
	}
}
