/*
 * Content-type function that returns null for every alert, so no alert gets its own type.
 */
package com.dortarel.edumanage.ui.screens.complexe

import com.dortarel.edumanage.data.network.ComplexeAlerteDto

private object ComplexeAlertNoContentType : (ComplexeAlerteDto) -> Nothing? {
    override operator fun invoke(item: ComplexeAlerteDto): Nothing? = null
}
