/*
 * Pushes each edited ponderation to the API one row at a time, in map order, then runs a full sync
 * and returns its result. A successful save adds its count of affected evaluations to the caller's
 * shared affected counter. A failed save writes the same value and visibility flag to the local
 * repository under the current year. Per-row failures never make the returned Result fail.
 */
package com.dortarel.edumanage.ui.screens.evaluations

import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.repository.DataRepository
import com.dortarel.edumanage.data.repository.PonderationRow
import com.dortarel.edumanage.data.sync.SyncEngine
import com.dortarel.edumanage.data.sync.SyncEntities
import com.dortarel.edumanage.data.sync.SyncSummary

import kotlin.jvm.internal.Ref

/** Envoie chaque pondération à l'API (enregistrement local en cas d'échec), puis synchronise tout. */
internal suspend fun saveAndSync(
    edits: Map<PonderationRow, Pair<Int, Boolean>>,
    sync: SyncEngine,
    api: EduApiClient,
    recalcSet: Set<PonderationRow>,
    affected: Ref.IntRef,
    repo: DataRepository,
    year: androidx.compose.runtime.MutableState<String>
): Result<SyncSummary> {
    // In each entry, v.first is the new ponderation and v.second the client-visibility flag; the
    // rank is recalculated only for rows in recalcSet.
    edits.forEach { (row, v) ->
        val r = api.academicsSavePonderation(
            classCode = row.slot.codeSalle,
            courseCode = row.slot.codeCours,
            ponderation = v.first,
            visibleClient = v.second,
            recalculateRank = row in recalcSet,
            teacherId = row.slot.idAttrib,
        )
        // A success with a null body adds 0; for example, two successes affecting 3 and 5
        // evaluations raise affected.element by 8.
        if (r.isSuccess) affected.element += r.getOrNull()?.nbEvaluationsAffectees ?: 0
        else repo.savePonderation(row.slot, v.first, v.second, year.value)
    }
    // Runs after every row has been handled, whether its API save succeeded or not.
    return sync.sync(SyncEntities.ALL)
}
