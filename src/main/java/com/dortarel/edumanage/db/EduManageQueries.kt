/*
 * Keeps an offline sync queue of local write operations and a per-context cache of server entities
 * with their sync metadata, all as SQL over one SqlDriver. Writes go through driver.execute and
 * then notifyQueries with the table they touched. Reads return lazy Query objects backed by
 * private inner classes. Each inner class registers listeners on its table, so a live query
 * re-runs after any write that emits that table. Queue rows move between statuses only through the
 * guarded UPDATEs below. Every statement filters on context_key, so rows of different contexts
 * never mix.
 */
package com.dortarel.edumanage.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * TransacterImpl supplies transaction support and notifyQueries. The driver passed in is the only
 * database handle that every statement and inner query class uses.
 */
public class EduManageQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Appends one operation to sync_queue. Only the eight bound columns are set, so id, statut,
   * tentatives and the remaining columns take whatever the table gives them on insert; pendingOps,
   * countUnsent and unsentByNaturalKey then select the row by statut and tentatives.
   */
  public fun enqueue(
    operation: String,
    entity: String,
    local_id: String?,
    payload: String,
    created_at: Long,
    context_key: String,
    label: String?,
    natural_key: String?,
  ) {
    // The trailing 8 is the number of placeholders. The bind calls use 0-based indexes in the
    // order the ? marks appear in the SQL text.
    driver.execute(-783512877, """
        |INSERT INTO sync_queue(operation, entity, local_id, payload, created_at, context_key, label, natural_key)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 8) {
          bindString(0, operation)
          bindString(1, entity)
          // local_id, label and natural_key are nullable and are bound as SQL NULL when absent.
          // operationByLocalId and unsentByNaturalKey switch to IS so they can still match such
          // rows.
          bindString(2, local_id)
          bindString(3, payload)
          bindLong(4, created_at)
          bindString(5, context_key)
          bindString(6, label)
          bindString(7, natural_key)
        }
    // Every listener registered on "sync_queue" is told to re-run, for example a live pendingOps
    // or countPending query. Queries on the two scoped_* tables are not notified.
    notifyQueries(-783512877) { emit ->
      emit("sync_queue")
    }
  }

  /**
   * Records server acceptance by storing the returned server_id and sync time and clearing any
   * error text. There is no statut guard, so a row in any status, even 'superseded' or 'resolu',
   * becomes 'confirmed' when id and context_key match.
   */
  public fun markConfirmed(
    server_id: String?,
    synced_at: Long?,
    id: Long,
    context_key: String,
  ) {
    driver.execute(-404837475, """
        |UPDATE sync_queue SET statut = 'confirmed',
        |  server_id = ?, synced_at = ?, error_message = NULL
        |WHERE id = ? AND context_key = ?
        """.trimMargin(), 4) {
          bindString(0, server_id)
          // synced_at is nullable. Passing null leaves purgeOld to age the row by created_at
          // through its COALESCE.
          bindLong(1, synced_at)
          bindLong(2, id)
          bindString(3, context_key)
        }
    notifyQueries(-404837475) { emit ->
      emit("sync_queue")
    }
  }

  /**
   * Moves an operation to 'error' and counts the attempt. pendingOps still returns such a row, so
   * it is sent again on the next pass, and retryOperation can put it back to 'pending'.
   */
  public fun markError(
    error_message: String?,
    id: Long,
    context_key: String,
  ) {
    // tentatives grows by one on each call, and no statement here ever lowers it. After two
    // failures it is 2, which keeps the row out of unsentByNaturalKey for good, because that query
    // requires tentatives = 0.
    driver.execute(773523782, """
        |UPDATE sync_queue SET statut = 'error',
        |  tentatives = tentatives + 1, error_message = ?
        |WHERE id = ? AND context_key = ?
        """.trimMargin(), 3) {
          bindString(0, error_message)
          bindLong(1, id)
          bindString(2, context_key)
        }
    notifyQueries(773523782) { emit ->
      emit("sync_queue")
    }
  }

  /**
   * Same as markError, except statut becomes 'blocked'. pendingOps and countUnsent then skip the
   * row, while countPending, countBlocked, blockedOps and recentOperations (first group) still
   * include it. Only requeueBlocked or markResolved take it out of that state.
   */
  public fun markBlocked(
    error_message: String?,
    id: Long,
    context_key: String,
  ) {
    driver.execute(1784562090, """
        |UPDATE sync_queue SET statut = 'blocked',
        |  tentatives = tentatives + 1, error_message = ?
        |WHERE id = ? AND context_key = ?
        """.trimMargin(), 3) {
          bindString(0, error_message)
          bindLong(1, id)
          bindString(2, context_key)
        }
    notifyQueries(1784562090) { emit ->
      emit("sync_queue")
    }
  }

  /**
   * Stores a conflict by writing the same 'blocked' status as markBlocked, plus reason and
   * server_values. A blocked row therefore carries these two columns only when it came through
   * this method; requeueBlocked clears them again.
   */
  public fun markConflict(
    error_message: String?,
    reason: String?,
    server_values: String?,
    id: Long,
    context_key: String,
  ) {
    // Five placeholders: the three SET values come first, then id and context_key for the WHERE
    // clause. The bind indexes follow that order.
    driver.execute(-428620844, """
        |UPDATE sync_queue SET statut = 'blocked',
        |  tentatives = tentatives + 1, error_message = ?, reason = ?, server_values = ?
        |WHERE id = ? AND context_key = ?
        """.trimMargin(), 5) {
          bindString(0, error_message)
          bindString(1, reason)
          bindString(2, server_values)
          bindLong(3, id)
          bindString(4, context_key)
        }
    notifyQueries(-428620844) { emit ->
      emit("sync_queue")
    }
  }

  /**
   * Closes an operation as 'resolu' without sending it. The caller's error_message overwrites any
   * previous text.
   */
  public fun markResolved(
    error_message: String?,
    id: Long,
    context_key: String,
  ) {
    // The IN guard makes a call on a 'confirmed', 'superseded' or already 'resolu' row change
    // nothing. A resolved row then leaves every counter and qualifies for purgeOld.
    driver.execute(-189901830, """
        |UPDATE sync_queue SET statut = 'resolu', error_message = ?
        |WHERE id = ? AND context_key = ?
        |  AND statut IN ('blocked','error','pending')
        """.trimMargin(), 3) {
          bindString(0, error_message)
          bindLong(1, id)
          bindString(2, context_key)
        }
    notifyQueries(-189901830) { emit ->
      emit("sync_queue")
    }
  }

  /**
   * Returns a blocked row to 'pending' and wipes error_message, reason and server_values, so
   * pendingOps picks it up again. Rows in any other status are untouched because of the statut =
   * 'blocked' condition.
   */
  public fun requeueBlocked(
    id: Long,
    context_key: String,
  ) {
    // tentatives is left as is. A row blocked once keeps a count of 1 after requeueing and so
    // stays invisible to unsentByNaturalKey.
    driver.execute(-644501981, """
        |UPDATE sync_queue SET statut = 'pending',
        |  error_message = NULL, reason = NULL, server_values = NULL
        |WHERE id = ? AND context_key = ? AND statut = 'blocked'
        """.trimMargin(), 2) {
          bindLong(0, id)
          bindString(1, context_key)
        }
    notifyQueries(-644501981) { emit ->
      emit("sync_queue")
    }
  }

  /**
   * Manual retry for an 'error' row only. It clears the message and sets 'pending'; a row in any
   * other status is left unchanged.
   */
  public fun retryOperation(
    id: Long,
    context_key: String,
  ) {
    // Since pendingOps already returns 'error' rows, this changes only the status shown and the
    // count, not whether the row is sent.
    driver.execute(20408436, """
        |UPDATE sync_queue SET statut = 'pending', error_message = NULL
        |WHERE id = ? AND context_key = ? AND statut = 'error'
        """.trimMargin(), 2) {
          bindLong(0, id)
          bindString(1, context_key)
        }
    notifyQueries(20408436) { emit ->
      emit("sync_queue")
    }
  }

  /**
   * Marque l'opération 'superseded' : elle n'est plus envoyée à l'API ni
   * comptée comme "à traiter". L'UPDATE est confiné aux lignes encore
   * 'pending'.
   */
  public fun markSuperseded(id: Long, context_key: String) {
    // The 'pending' guard means a row that has already been sent and confirmed, errored or blocked
    // cannot be superseded. purgeOld later deletes superseded rows once they are old enough.
    driver.execute(2087362904, """
        |UPDATE sync_queue SET statut = 'superseded', error_message = NULL
        |WHERE id = ? AND context_key = ? AND statut = 'pending'
        """.trimMargin(), 2) {
          bindLong(0, id)
          bindString(1, context_key)
        }
    notifyQueries(2087362904) { emit ->
      emit("sync_queue")
    }
  }

  /**
   * Deletes every 'confirmed' row of the context at once, whatever its age. purgeOld is the
   * age-limited variant that also covers 'superseded' and 'resolu'.
   */
  public fun purgeConfirmed(context_key: String) {
    driver.execute(128965577, """
        |DELETE FROM sync_queue
        |WHERE statut = 'confirmed' AND context_key = ?
        """.trimMargin(), 1) {
          bindString(0, context_key)
        }
    notifyQueries(128965577) { emit ->
      emit("sync_queue")
    }
  }

  /**
   * Deletes finished rows ('confirmed', 'superseded', 'resolu') older than the cutoff. The age
   * comes from synced_at and falls back to created_at when synced_at is NULL. With a cutoff of
   * 1000: a confirmed row with synced_at 900 is deleted; a superseded row with synced_at NULL and
   * created_at 1200 is kept; a pending row with created_at 100 is kept whatever its age.
   */
  public fun purgeOld(context_key: String, synced_at: Long) {
    driver.execute(1110203921, """
        |DELETE FROM sync_queue
        |WHERE context_key = ?
        |  AND statut IN ('confirmed','superseded','resolu')
        |  AND COALESCE(synced_at, created_at) < ?
        """.trimMargin(), 2) {
          bindString(0, context_key)
          // The parameter named synced_at is the cutoff compared with COALESCE(synced_at,
          // created_at). It is not written to any row.
          bindLong(1, synced_at)
        }
    notifyQueries(1110203921) { emit ->
      emit("sync_queue")
    }
  }

  /**
   * Writes the sync bookkeeping for one entity in one context. With INSERT OR REPLACE, SQLite
   * deletes the clashing row and inserts this one whenever a unique constraint collides, so every
   * column is overwritten, and nullable arguments passed as null become NULL.
   */
  public fun upsertMeta(
    entity: String,
    last_sync: Long?,
    last_server_update: String?,
    nb_records: Long,
    context_key: String,
  ) {
    // Only listeners on "scoped_sync_meta" are notified, which live getMeta queries receive.
    driver.execute(1592082217, """
        |INSERT OR REPLACE INTO scoped_sync_meta(entity, last_sync, last_server_update, nb_records, context_key)
        |VALUES (?, ?, ?, ?, ?)
        """.trimMargin(), 5) {
          bindString(0, entity)
          bindLong(1, last_sync)
          bindString(2, last_server_update)
          bindLong(3, nb_records)
          bindString(4, context_key)
        }
    notifyQueries(1592082217) { emit ->
      emit("scoped_sync_meta")
    }
  }

  /**
   * Caches one server record as an opaque payload string keyed by entity, server_id and
   * context_key. The OR REPLACE behaviour is the same as in upsertMeta, so a second call for a
   * clashing key replaces the whole row, including annee and updated_at.
   */
  public fun upsertEntity(
    entity: String,
    server_id: String,
    annee: String?,
    payload: String,
    updated_at: String?,
    context_key: String,
  ) {
    driver.execute(761943047, """
        |INSERT OR REPLACE INTO scoped_app_entity(entity, server_id, annee, payload, updated_at, context_key)
        |VALUES (?, ?, ?, ?, ?, ?)
        """.trimMargin(), 6) {
          bindString(0, entity)
          bindString(1, server_id)
          bindString(2, annee)
          bindString(3, payload)
          bindString(4, updated_at)
          bindString(5, context_key)
        }
    // The notification reaches selectEntities, selectEntity and countEntities, all of which listen
    // on "scoped_app_entity".
    notifyQueries(761943047) { emit ->
      emit("scoped_app_entity")
    }
  }

  /**
   * Drops every cached record of one entity in one context. Meta rows live in a separate table and
   * need clearMeta to go as well.
   */
  public fun clearEntity(entity: String, context_key: String) {
    driver.execute(719943643, """
        |DELETE FROM scoped_app_entity
        |WHERE entity = ? AND context_key = ?
        """.trimMargin(), 2) {
          bindString(0, entity)
          bindString(1, context_key)
        }
    notifyQueries(719943643) { emit ->
      emit("scoped_app_entity")
    }
  }

  /**
   * Removes the metadata row for one entity and context; the cached entities themselves stay until
   * clearEntity runs.
   */
  public fun clearMeta(entity: String, context_key: String) {
    driver.execute(465782781, """
        |DELETE FROM scoped_sync_meta
        |WHERE entity = ? AND context_key = ?
        """.trimMargin(), 2) {
          bindString(0, entity)
          bindString(1, context_key)
        }
    notifyQueries(465782781) { emit ->
      emit("scoped_sync_meta")
    }
  }

  /**
   * Convenience overload that maps each row to Scoped_sync_meta by passing the constructor to the
   * generic getMeta.
   */
  public fun getMeta(entity: String, context_key: String): Query<Scoped_sync_meta> =
      getMeta(entity, context_key) { entity_, last_sync, last_server_update, nb_records, context_key_ ->
    Scoped_sync_meta(
      entity_,
      last_sync,
      last_server_update,
      nb_records,
      context_key_
    )
  }

  /**
   * The cursor columns are read by position 0 to 4 in the SELECT order of GetMetaQuery. The !! on
   * entity, nb_records and context_key throws if a NULL reaches those columns, while last_sync and
   * last_server_update pass through as nullable.
   */
  public fun <T : Any> getMeta(
    entity: String,
    context_key: String,
    mapper: (
      entity: String,
      last_sync: Long?,
      last_server_update: String?,
      nb_records: Long,
      context_key: String,
    ) -> T,
  ): Query<T> = GetMetaQuery(entity, context_key) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1),
      cursor.getString(2),
      cursor.getLong(3)!!,
      cursor.getString(4)!!
    )
  }

  /**
   * Overload that maps each row to Scoped_app_entity through the generic selectEntities.
   */
  public fun selectEntities(entity: String, context_key: String): Query<Scoped_app_entity> =
      selectEntities(entity, context_key) { entity_, server_id, annee, payload, updated_at, context_key_ ->
    Scoped_app_entity(
      entity_,
      server_id,
      annee,
      payload,
      updated_at,
      context_key_
    )
  }

  /**
   * Column indexes 0 to 5 follow the SELECT list in SelectEntitiesQuery. Only annee and updated_at
   * may be null; the other columns are asserted non-null with !!.
   */
  public fun <T : Any> selectEntities(
    entity: String,
    context_key: String,
    mapper: (
      entity: String,
      server_id: String,
      annee: String?,
      payload: String,
      updated_at: String?,
      context_key: String,
    ) -> T,
  ): Query<T> = SelectEntitiesQuery(entity, context_key) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5)!!
    )
  }

  /**
   * Overload for a single cached record, mapping to Scoped_app_entity. The returned Query can
   * yield zero or one row, so callers choose between executeAsOne and executeAsOneOrNull.
   */
  public fun selectEntity(
    entity: String,
    server_id: String,
    context_key: String,
  ): Query<Scoped_app_entity> = selectEntity(entity, server_id, context_key) { entity_, server_id_, annee, payload, updated_at, context_key_ ->
    Scoped_app_entity(
      entity_,
      server_id_,
      annee,
      payload,
      updated_at,
      context_key_
    )
  }

  /**
   * Same positional mapping as selectEntities, but executed by SelectEntityQuery, which also
   * filters on server_id.
   */
  public fun <T : Any> selectEntity(
    entity: String,
    server_id: String,
    context_key: String,
    mapper: (
      entity: String,
      server_id: String,
      annee: String?,
      payload: String,
      updated_at: String?,
      context_key: String,
    ) -> T,
  ): Query<T> = SelectEntityQuery(entity, server_id, context_key) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5)!!
    )
  }

  /**
   * count(*) always produces exactly one row, so the !! on column 0 cannot meet NULL. The result
   * is 0 when the entity has no cached records.
   */
  public fun countEntities(entity: String, context_key: String): Query<Long> = CountEntitiesQuery(entity, context_key) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Maps full sync_queue rows to Sync_queue. The mapper lists the sixteen columns in the same
   * order as the SELECT.
   */
  public fun unsentByNaturalKey(context_key: String, natural_key: String?): Query<Sync_queue> =
      unsentByNaturalKey(context_key, natural_key) { id, operation, entity, local_id, server_id, payload, tentatives, statut, error_message, created_at, synced_at, context_key_, label, natural_key_, reason, server_values ->
    Sync_queue(
      id,
      operation,
      entity,
      local_id,
      server_id,
      payload,
      tentatives,
      statut,
      error_message,
      created_at,
      synced_at,
      context_key_,
      label,
      natural_key_,
      reason,
      server_values
    )
  }

  /**
   * Finds operations with the same natural_key that are still 'pending' and have never been
   * attempted, newest first. A null natural_key is matched with IS NULL, so it returns the untried
   * pending rows that carry no natural key.
   */
  public fun <T : Any> unsentByNaturalKey(
    context_key: String,
    natural_key: String?,
    mapper: (
      id: Long,
      operation: String,
      entity: String,
      local_id: String?,
      server_id: String?,
      payload: String,
      tentatives: Long,
      statut: String,
      error_message: String?,
      created_at: Long,
      synced_at: Long?,
      context_key: String,
      label: String?,
      natural_key: String?,
      reason: String?,
      server_values: String?,
    ) -> T,
  ): Query<T> = UnsentByNaturalKeyQuery(context_key, natural_key) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8),
      cursor.getLong(9)!!,
      cursor.getLong(10),
      cursor.getString(11)!!,
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15)
    )
  }

  /**
   * Looks up one queue row by primary key, still filtered on context_key. An id belonging to
   * another context yields no row.
   */
  public fun operationById(id: Long, context_key: String): Query<Sync_queue> =
      operationById(id, context_key) { id_, operation, entity, local_id, server_id, payload, tentatives, statut, error_message, created_at, synced_at, context_key_, label, natural_key, reason, server_values ->
    Sync_queue(
      id_,
      operation,
      entity,
      local_id,
      server_id,
      payload,
      tentatives,
      statut,
      error_message,
      created_at,
      synced_at,
      context_key_,
      label,
      natural_key,
      reason,
      server_values
    )
  }

  /**
   * The sixteen cursor reads are the same positional mapping used by every sync_queue query here;
   * changing the SELECT column order means changing all of them together.
   */
  public fun <T : Any> operationById(
    id: Long,
    context_key: String,
    mapper: (
      id: Long,
      operation: String,
      entity: String,
      local_id: String?,
      server_id: String?,
      payload: String,
      tentatives: Long,
      statut: String,
      error_message: String?,
      created_at: Long,
      synced_at: Long?,
      context_key: String,
      label: String?,
      natural_key: String?,
      reason: String?,
      server_values: String?,
    ) -> T,
  ): Query<T> = OperationByIdQuery(id, context_key) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8),
      cursor.getLong(9)!!,
      cursor.getLong(10),
      cursor.getString(11)!!,
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15)
    )
  }

  /**
   * Lists blocked operations of a context, oldest first, for display or for requeueBlocked and
   * markResolved.
   */
  public fun blockedOps(context_key: String): Query<Sync_queue> = blockedOps(context_key) { id, operation, entity, local_id, server_id, payload, tentatives, statut, error_message, created_at, synced_at, context_key_, label, natural_key, reason, server_values ->
    Sync_queue(
      id,
      operation,
      entity,
      local_id,
      server_id,
      payload,
      tentatives,
      statut,
      error_message,
      created_at,
      synced_at,
      context_key_,
      label,
      natural_key,
      reason,
      server_values
    )
  }

  /**
   * Mapping as in operationById. BlockedOpsQuery orders by created_at, then id.
   */
  public fun <T : Any> blockedOps(context_key: String, mapper: (
    id: Long,
    operation: String,
    entity: String,
    local_id: String?,
    server_id: String?,
    payload: String,
    tentatives: Long,
    statut: String,
    error_message: String?,
    created_at: Long,
    synced_at: Long?,
    context_key: String,
    label: String?,
    natural_key: String?,
    reason: String?,
    server_values: String?,
  ) -> T): Query<T> = BlockedOpsQuery(context_key) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8),
      cursor.getLong(9)!!,
      cursor.getLong(10),
      cursor.getString(11)!!,
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15)
    )
  }

  /**
   * Number of 'blocked' rows in the context, as a single non-null count. It is re-run whenever
   * sync_queue is written.
   */
  public fun countBlocked(context_key: String): Query<Long> = CountBlockedQuery(context_key) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Opérations à traiter (en attente ou en erreur) par ordre
   * chronologique. 'superseded' exclus.
   */
  public fun pendingOps(context_key: String): Query<Sync_queue> = pendingOps(context_key) { id, operation, entity, local_id, server_id, payload, tentatives, statut, error_message, created_at, synced_at, context_key_, label, natural_key, reason, server_values ->
    Sync_queue(
      id,
      operation,
      entity,
      local_id,
      server_id,
      payload,
      tentatives,
      statut,
      error_message,
      created_at,
      synced_at,
      context_key_,
      label,
      natural_key,
      reason,
      server_values
    )
  }

  /**
   * Opérations à traiter (en attente ou en erreur) par ordre
   * chronologique. 'superseded' exclus.
   */
  public fun <T : Any> pendingOps(context_key: String, mapper: (
    id: Long,
    operation: String,
    entity: String,
    local_id: String?,
    server_id: String?,
    payload: String,
    tentatives: Long,
    statut: String,
    error_message: String?,
    created_at: Long,
    synced_at: Long?,
    context_key: String,
    label: String?,
    natural_key: String?,
    reason: String?,
    server_values: String?,
  ) -> T): Query<T> = PendingOpsQuery(context_key) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8),
      cursor.getLong(9)!!,
      cursor.getLong(10),
      cursor.getString(11)!!,
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15)
    )
  }

  /**
   * Compteur des opérations en attente, en erreur ou bloquées.
   */
  public fun countPending(context_key: String): Query<Long> = CountPendingQuery(context_key) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Counts only 'pending' and 'error', the rows pendingOps would send. It differs from
   * countPending by leaving out 'blocked': with 2 pending, 1 error and 3 blocked, countUnsent
   * gives 3 and countPending gives 6.
   */
  public fun countUnsent(context_key: String): Query<Long> = CountUnsentQuery(context_key) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Historique des opérations : bloquées d'abord, puis en attente/erreur,
   * puis confirmées, puis les autres ; les plus récentes en tête de chaque
   * groupe. 'superseded' exclus. Limité à 150 lignes.
   */
  public fun recentOperations(context_key: String): Query<Sync_queue> = recentOperations(context_key) { id, operation, entity, local_id, server_id, payload, tentatives, statut, error_message, created_at, synced_at, context_key_, label, natural_key, reason, server_values ->
    Sync_queue(
      id,
      operation,
      entity,
      local_id,
      server_id,
      payload,
      tentatives,
      statut,
      error_message,
      created_at,
      synced_at,
      context_key_,
      label,
      natural_key,
      reason,
      server_values
    )
  }

  /**
   * Historique des opérations : bloquées d'abord, puis en attente/erreur,
   * puis confirmées, puis les autres ; les plus récentes en tête de chaque
   * groupe. 'superseded' exclus. Limité à 150 lignes.
   */
  public fun <T : Any> recentOperations(context_key: String, mapper: (
    id: Long,
    operation: String,
    entity: String,
    local_id: String?,
    server_id: String?,
    payload: String,
    tentatives: Long,
    statut: String,
    error_message: String?,
    created_at: Long,
    synced_at: Long?,
    context_key: String,
    label: String?,
    natural_key: String?,
    reason: String?,
    server_values: String?,
  ) -> T): Query<T> = RecentOperationsQuery(context_key) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8),
      cursor.getLong(9)!!,
      cursor.getLong(10),
      cursor.getString(11)!!,
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15)
    )
  }

  /**
   * Finds the latest queue row for a local_id. Useful when the same local record was enqueued
   * several times.
   */
  public fun operationByLocalId(local_id: String?, context_key: String): Query<Sync_queue> =
      operationByLocalId(local_id, context_key) { id, operation, entity, local_id_, server_id, payload, tentatives, statut, error_message, created_at, synced_at, context_key_, label, natural_key, reason, server_values ->
    Sync_queue(
      id,
      operation,
      entity,
      local_id_,
      server_id,
      payload,
      tentatives,
      statut,
      error_message,
      created_at,
      synced_at,
      context_key_,
      label,
      natural_key,
      reason,
      server_values
    )
  }

  /**
   * Executed by OperationByLocalIdQuery, which builds its WHERE clause at run time depending on
   * whether local_id is null.
   */
  public fun <T : Any> operationByLocalId(
    local_id: String?,
    context_key: String,
    mapper: (
      id: Long,
      operation: String,
      entity: String,
      local_id: String?,
      server_id: String?,
      payload: String,
      tentatives: Long,
      statut: String,
      error_message: String?,
      created_at: Long,
      synced_at: Long?,
      context_key: String,
      label: String?,
      natural_key: String?,
      reason: String?,
      server_values: String?,
    ) -> T,
  ): Query<T> = OperationByLocalIdQuery(local_id, context_key) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8),
      cursor.getLong(9)!!,
      cursor.getLong(10),
      cursor.getString(11)!!,
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15)
    )
  }

  /**
   * Opérations INSERT d'une entité (pending, error, blocked ou
   * confirmed), par ordre chronologique.
   */
  public fun overlayOps(context_key: String, entity: String): Query<Sync_queue> =
      overlayOps(context_key, entity) { id, operation, entity_, local_id, server_id, payload, tentatives, statut, error_message, created_at, synced_at, context_key_, label, natural_key, reason, server_values ->
    Sync_queue(
      id,
      operation,
      entity_,
      local_id,
      server_id,
      payload,
      tentatives,
      statut,
      error_message,
      created_at,
      synced_at,
      context_key_,
      label,
      natural_key,
      reason,
      server_values
    )
  }

  /**
   * Opérations INSERT d'une entité (pending, error, blocked ou
   * confirmed), par ordre chronologique.
   */
  public fun <T : Any> overlayOps(
    context_key: String,
    entity: String,
    mapper: (
      id: Long,
      operation: String,
      entity: String,
      local_id: String?,
      server_id: String?,
      payload: String,
      tentatives: Long,
      statut: String,
      error_message: String?,
      created_at: Long,
      synced_at: Long?,
      context_key: String,
      label: String?,
      natural_key: String?,
      reason: String?,
      server_values: String?,
    ) -> T,
  ): Query<T> = OverlayOpsQuery(context_key, entity) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8),
      cursor.getLong(9)!!,
      cursor.getLong(10),
      cursor.getString(11)!!,
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15)
    )
  }

  /**
   * Compte les opérations non confirmées qui ne sont rattachées à aucun
   * compte (context_key = '').
   */
  public fun countUnassigned(): Query<Long> = Query(-529146975, arrayOf("sync_queue"), driver, "EduManage.sq", "countUnassigned", """
  |SELECT count(*) FROM sync_queue WHERE context_key = ''
  |  AND statut != 'confirmed'
  """.trimMargin()) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Query for the meta row of one entity and context. The constructor keeps the bound arguments as
   * properties, and the mapper given to super turns each cursor row into T.
   */
  private inner class GetMetaQuery<out T : Any>(
    public val entity: String,
    public val context_key: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers on "scoped_sync_meta" only, so upsertMeta and clearMeta make a live getMeta
     * re-run, while sync_queue writes do not.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("scoped_sync_meta", listener = listener)
    }

    /**
     * Must name the same table as addListener, or the listener would stay attached to the driver.
     */
    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("scoped_sync_meta", listener = listener)
    }

    /**
     * executeQuery passes the caller's mapper the open cursor, and the bind block fills the two
     * placeholders in order: entity, then context_key.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(735411014, """
    |SELECT scoped_sync_meta.entity, scoped_sync_meta.last_sync, scoped_sync_meta.last_server_update, scoped_sync_meta.nb_records, scoped_sync_meta.context_key FROM scoped_sync_meta
    |WHERE entity = ? AND context_key = ?
    """.trimMargin(), mapper, 2) {
      bindString(0, entity)
      bindString(1, context_key)
    }

    /**
     * toString gives the query's name for logs and debugging.
     */
    override fun toString(): String = "EduManage.sq:getMeta"
  }

  /**
   * Query for every cached record of one entity, listening on "scoped_app_entity".
   */
  private inner class SelectEntitiesQuery<out T : Any>(
    public val entity: String,
    public val context_key: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("scoped_app_entity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("scoped_app_entity", listener = listener)
    }

    /**
     * ORDER BY server_id sorts the text column as text, so "10" comes before "9". The rows come
     * back in server_id order, not in the order they were inserted.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-224445006, """
    |SELECT scoped_app_entity.entity, scoped_app_entity.server_id, scoped_app_entity.annee, scoped_app_entity.payload, scoped_app_entity.updated_at, scoped_app_entity.context_key FROM scoped_app_entity
    |WHERE entity = ? AND context_key = ?
    |ORDER BY server_id
    """.trimMargin(), mapper, 2) {
      bindString(0, entity)
      bindString(1, context_key)
    }

    override fun toString(): String = "EduManage.sq:selectEntities"
  }

  /**
   * Single-record variant that also carries server_id as a bound property.
   */
  private inner class SelectEntityQuery<out T : Any>(
    public val entity: String,
    public val server_id: String,
    public val context_key: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("scoped_app_entity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("scoped_app_entity", listener = listener)
    }

    /**
     * Three placeholders bound in WHERE order: entity, server_id, context_key.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-201350636, """
    |SELECT scoped_app_entity.entity, scoped_app_entity.server_id, scoped_app_entity.annee, scoped_app_entity.payload, scoped_app_entity.updated_at, scoped_app_entity.context_key FROM scoped_app_entity
    |WHERE entity = ? AND server_id = ? AND context_key = ?
    """.trimMargin(), mapper, 3) {
      bindString(0, entity)
      bindString(1, server_id)
      bindString(2, context_key)
    }

    override fun toString(): String = "EduManage.sq:selectEntity"
  }

  /**
   * Count query over the same rows as selectEntities, listening on the same table so the count
   * follows upsertEntity and clearEntity.
   */
  private inner class CountEntitiesQuery<out T : Any>(
    public val entity: String,
    public val context_key: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("scoped_app_entity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("scoped_app_entity", listener = listener)
    }

    /**
     * count(*) always returns one row, even for an unknown entity, where it is 0.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(202274427, """
    |SELECT count(*) FROM scoped_app_entity
    |WHERE entity = ? AND context_key = ?
    """.trimMargin(), mapper, 2) {
      bindString(0, entity)
      bindString(1, context_key)
    }

    override fun toString(): String = "EduManage.sq:countEntities"
  }

  /**
   * Query behind unsentByNaturalKey; natural_key may be null, which changes the SQL text at
   * execution time.
   */
  private inner class UnsentByNaturalKeyQuery<out T : Any>(
    public val context_key: String,
    public val natural_key: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("sync_queue", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("sync_queue", listener = listener)
    }

    /**
     * execute builds the SQL each time because the comparison operator depends on natural_key.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // In SQL, natural_key = NULL is never true, so null needs IS. With natural_key = "k1" the
      // clause reads natural_key = ?; with null it reads natural_key IS ?, and binding NULL gives
      // IS NULL.
      val natural_keyCondition = if (natural_key == null) "IS" else "="
      // The statement identifier is null here, so the driver does not cache a prepared statement
      // under one key for these two different SQL texts.
      return driver.executeQuery(null, """
      |SELECT sync_queue.id, sync_queue.operation, sync_queue.entity, sync_queue.local_id, sync_queue.server_id, sync_queue.payload, sync_queue.tentatives, sync_queue.statut, sync_queue.error_message, sync_queue.created_at, sync_queue.synced_at, sync_queue.context_key, sync_queue.label, sync_queue.natural_key, sync_queue.reason, sync_queue.server_values FROM sync_queue
      |WHERE context_key = ? AND natural_key $natural_keyCondition ? AND statut = 'pending' AND tentatives = 0
      |ORDER BY id DESC
      """.trimMargin(), mapper, 2) {
        bindString(0, context_key)
        // bindString accepts null and binds SQL NULL, which pairs with the IS chosen above.
        bindString(1, natural_key)
      }
    }

    override fun toString(): String = "EduManage.sq:unsentByNaturalKey"
  }

  /**
   * Primary-key lookup query, listening on sync_queue so any status change re-emits the row.
   */
  private inner class OperationByIdQuery<out T : Any>(
    public val id: Long,
    public val context_key: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("sync_queue", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("sync_queue", listener = listener)
    }

    /**
     * Yields at most one row, since id is the table's key column and context_key only narrows it
     * further.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-987065756, """
    |SELECT sync_queue.id, sync_queue.operation, sync_queue.entity, sync_queue.local_id, sync_queue.server_id, sync_queue.payload, sync_queue.tentatives, sync_queue.statut, sync_queue.error_message, sync_queue.created_at, sync_queue.synced_at, sync_queue.context_key, sync_queue.label, sync_queue.natural_key, sync_queue.reason, sync_queue.server_values FROM sync_queue
    |WHERE id = ? AND context_key = ?
    """.trimMargin(), mapper, 2) {
      bindLong(0, id)
      bindString(1, context_key)
    }

    override fun toString(): String = "EduManage.sq:operationById"
  }

  /**
   * Lists the blocked operations of one context.
   */
  private inner class BlockedOpsQuery<out T : Any>(
    public val context_key: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("sync_queue", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("sync_queue", listener = listener)
    }

    /**
     * created_at ASC puts the oldest first, and id ASC breaks ties. Two rows both created at 500
     * come back with id 7 before id 9.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-699152261, """
    |SELECT sync_queue.id, sync_queue.operation, sync_queue.entity, sync_queue.local_id, sync_queue.server_id, sync_queue.payload, sync_queue.tentatives, sync_queue.statut, sync_queue.error_message, sync_queue.created_at, sync_queue.synced_at, sync_queue.context_key, sync_queue.label, sync_queue.natural_key, sync_queue.reason, sync_queue.server_values FROM sync_queue
    |WHERE context_key = ? AND statut = 'blocked'
    |ORDER BY created_at ASC, id ASC
    """.trimMargin(), mapper, 1) {
      bindString(0, context_key)
    }

    override fun toString(): String = "EduManage.sq:blockedOps"
  }

  /**
   * Count query over the same filter as BlockedOpsQuery.
   */
  private inner class CountBlockedQuery<out T : Any>(
    public val context_key: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("sync_queue", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("sync_queue", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-362744846, """
    |SELECT count(*) FROM sync_queue
    |WHERE context_key = ? AND statut = 'blocked'
    """.trimMargin(), mapper, 1) {
      bindString(0, context_key)
    }

    override fun toString(): String = "EduManage.sq:countBlocked"
  }

  /**
   * Query behind overlayOps. Only INSERT operations are returned, including confirmed ones, while
   * 'superseded' and 'resolu' rows are left out.
   */
  private inner class OverlayOpsQuery<out T : Any>(
    public val context_key: String,
    public val entity: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("sync_queue", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("sync_queue", listener = listener)
    }

    /**
     * Same created_at-then-id order as pendingOps, so INSERT operations come back in the order
     * they were enqueued.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(351443863, """
    |SELECT sync_queue.id, sync_queue.operation, sync_queue.entity, sync_queue.local_id, sync_queue.server_id, sync_queue.payload, sync_queue.tentatives, sync_queue.statut, sync_queue.error_message, sync_queue.created_at, sync_queue.synced_at, sync_queue.context_key, sync_queue.label, sync_queue.natural_key, sync_queue.reason, sync_queue.server_values FROM sync_queue
    |WHERE context_key = ? AND entity = ? AND operation = 'INSERT'
    |  AND statut IN ('pending','error','confirmed','blocked')
    |ORDER BY created_at ASC, id ASC
    """.trimMargin(), mapper, 2) {
      bindString(0, context_key)
      bindString(1, entity)
    }

    override fun toString(): String = "EduManage.sq:overlayOps"
  }

  /**
   * Query behind pendingOps. It reads 'pending' and 'error' rows, so errored operations are
   * retried without any explicit requeue, while 'blocked' rows are excluded.
   */
  private inner class PendingOpsQuery<out T : Any>(
    public val context_key: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("sync_queue", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("sync_queue", listener = listener)
    }

    /**
     * Oldest first by created_at, then id, so operations are returned in enqueue order. Example:
     * ids 3 (t=100, error), 5 (t=100, pending), 4 (t=90, pending) come back as 4, 3, 5.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-292258576, """
    |SELECT sync_queue.id, sync_queue.operation, sync_queue.entity, sync_queue.local_id, sync_queue.server_id, sync_queue.payload, sync_queue.tentatives, sync_queue.statut, sync_queue.error_message, sync_queue.created_at, sync_queue.synced_at, sync_queue.context_key, sync_queue.label, sync_queue.natural_key, sync_queue.reason, sync_queue.server_values FROM sync_queue
    |WHERE context_key = ? AND statut IN ('pending','error')
    |ORDER BY created_at ASC, id ASC
    """.trimMargin(), mapper, 1) {
      bindString(0, context_key)
    }

    override fun toString(): String = "EduManage.sq:pendingOps"
  }

  /**
   * Count over 'pending', 'error' and 'blocked', so it stays above zero while anything still needs
   * attention, even rows pendingOps will not send.
   */
  private inner class CountPendingQuery<out T : Any>(
    public val context_key: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("sync_queue", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("sync_queue", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1023894627, """
    |SELECT count(*) FROM sync_queue
    |WHERE context_key = ? AND statut IN ('pending','error','blocked')
    """.trimMargin(), mapper, 1) {
      bindString(0, context_key)
    }

    override fun toString(): String = "EduManage.sq:countPending"
  }

  /**
   * Query behind operationByLocalId; local_id may be null and changes the SQL text.
   */
  private inner class OperationByLocalIdQuery<out T : Any>(
    public val local_id: String?,
    public val context_key: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("sync_queue", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("sync_queue", listener = listener)
    }

    /**
     * Built per call for the same reason as in UnsentByNaturalKeyQuery, and run uncached because
     * the identifier passed is null.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // With local_id = "L1" the clause is local_id = ?; with null it is local_id IS ?, which
      // matches rows whose local_id is NULL.
      val local_idCondition = if (local_id == null) "IS" else "="
      // ORDER BY id DESC with LIMIT 1 keeps only the most recently inserted matching row, in any
      // status, 'superseded' and 'confirmed' included.
      return driver.executeQuery(null, """
      |SELECT sync_queue.id, sync_queue.operation, sync_queue.entity, sync_queue.local_id, sync_queue.server_id, sync_queue.payload, sync_queue.tentatives, sync_queue.statut, sync_queue.error_message, sync_queue.created_at, sync_queue.synced_at, sync_queue.context_key, sync_queue.label, sync_queue.natural_key, sync_queue.reason, sync_queue.server_values FROM sync_queue
      |WHERE local_id $local_idCondition ? AND context_key = ?
      |ORDER BY id DESC
      |LIMIT 1
      """.trimMargin(), mapper, 2) {
        bindString(0, local_id)
        bindString(1, context_key)
      }
    }

    override fun toString(): String = "EduManage.sq:operationByLocalId"
  }

  /**
   * Count query over 'pending' and 'error', the same status filter as PendingOpsQuery.
   */
  private inner class CountUnsentQuery<out T : Any>(
    public val context_key: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("sync_queue", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("sync_queue", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(395673323, """
    |SELECT count(*) FROM sync_queue
    |WHERE context_key = ? AND statut IN ('pending','error')
    """.trimMargin(), mapper, 1) {
      bindString(0, context_key)
    }

    override fun toString(): String = "EduManage.sq:countUnsent"
  }

  /**
   * Query behind recentOperations. The CASE expression turns each status into a group rank used
   * first in ORDER BY.
   */
  private inner class RecentOperationsQuery<out T : Any>(
    public val context_key: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("sync_queue", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("sync_queue", listener = listener)
    }

    /**
     * Ranks: blocked 0, pending or error 1, confirmed 2, everything else ('resolu') 3, then newest
     * first inside each rank. Rows resolu t=50, pending t=10, blocked t=5, confirmed t=40 come
     * back as blocked, pending, confirmed, resolu. At most 150 rows are returned, so old confirmed
     * or resolved rows drop off first once the queue is large.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1551287236, """
    |SELECT sync_queue.id, sync_queue.operation, sync_queue.entity, sync_queue.local_id, sync_queue.server_id, sync_queue.payload, sync_queue.tentatives, sync_queue.statut, sync_queue.error_message, sync_queue.created_at, sync_queue.synced_at, sync_queue.context_key, sync_queue.label, sync_queue.natural_key, sync_queue.reason, sync_queue.server_values FROM sync_queue
    |WHERE context_key = ? AND statut != 'superseded'
    |ORDER BY CASE WHEN statut = 'blocked' THEN 0
    |              WHEN statut IN ('pending','error') THEN 1
    |              WHEN statut = 'confirmed' THEN 2 ELSE 3 END,
    |         created_at DESC, id DESC
    |LIMIT 150
    """.trimMargin(), mapper, 1) {
      bindString(0, context_key)
    }

    override fun toString(): String = "EduManage.sq:recentOperations"
  }
}
