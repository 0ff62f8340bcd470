/*
 * Defines the SQLite database behind EduManageDatabase, sharing one SqlDriver between transaction
 * support and the queries. A fresh install runs create, which builds all five tables directly in
 * their version 3 shape. An existing install runs migrate, which replays only the steps it lacks,
 * so both paths must end with identical tables. A column added to create therefore also needs a
 * gated step in migrateInternal and a higher version.
 */
package com.dortarel.edumanage.db.shared

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import com.dortarel.edumanage.db.EduManageDatabase
import com.dortarel.edumanage.db.EduManageQueries

/**
 * Inherits transaction handling from TransacterImpl on the same driver that eduManageQueries uses.
 */
internal class EduManageDatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), EduManageDatabase {
  public override val eduManageQueries: EduManageQueries = EduManageQueries(driver)

  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // Must equal the highest version migrateInternal can reach, here the step that adds the four
    // extra sync_queue columns.
    public override val version: Long
      get() = 3

    public override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // Builds the outbox table in its final form; statut and tentatives have defaults so inserts
      // may omit them. Each execute passes no statement identifier and zero bind parameters.
      driver.execute(null, """
          |CREATE TABLE sync_queue (
          |    id            INTEGER PRIMARY KEY AUTOINCREMENT,
          |    operation     TEXT NOT NULL,             -- INSERT | UPDATE | DELETE
          |    entity        TEXT NOT NULL,             -- presence | note | paiement | discipline...
          |    local_id      TEXT,                      -- id/UUID local
          |    server_id     TEXT,                      -- id serveur (après confirmation)
          |    payload       TEXT NOT NULL,             -- JSON des données
          |    tentatives    INTEGER NOT NULL DEFAULT 0,
          |    statut        TEXT NOT NULL DEFAULT 'pending', -- pending|sent|confirmed|error
          |    error_message TEXT,
          |    created_at    INTEGER NOT NULL,          -- epoch millis
          |    synced_at     INTEGER,
          |    context_key   TEXT NOT NULL DEFAULT '',
          |    label         TEXT,                      -- libellé lisible (« Paiement 20 000 FC · KAMBALE »)
          |    natural_key   TEXT,                      -- clé métier (même note, même appel…) pour fusionner
          |    reason        TEXT,                      -- code de refus/conflit renvoyé par l'école
          |    server_values TEXT                       -- JSON des valeurs actuelles du serveur (conflit)
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE sync_meta (
          |    entity        TEXT NOT NULL PRIMARY KEY,
          |    last_sync     INTEGER,                   -- epoch millis du dernier pull
          |    last_server_update TEXT,                 -- timestamp serveur le plus récent vu
          |    nb_records    INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      // Same columns as sync_meta, with context_key leading the composite key so one entity keeps
      // separate sync state per context.
      driver.execute(null, """
          |CREATE TABLE scoped_sync_meta (
          |    entity TEXT NOT NULL,
          |    last_sync INTEGER,
          |    last_server_update TEXT,
          |    nb_records INTEGER NOT NULL DEFAULT 0,
          |    context_key TEXT NOT NULL,
          |    PRIMARY KEY (context_key, entity)
          |)
          """.trimMargin(), 0)
      // At most one row per entity and server_id pair; annee and updated_at may be NULL.
      driver.execute(null, """
          |CREATE TABLE app_entity (
          |    entity     TEXT NOT NULL,
          |    server_id  TEXT NOT NULL,
          |    annee      TEXT,
          |    payload    TEXT NOT NULL,               -- JSON complet de l'enregistrement
          |    updated_at TEXT,
          |    PRIMARY KEY (entity, server_id)
          |)
          """.trimMargin(), 0)
      // Context-scoped counterpart of app_entity, so the same server record may appear once per
      // context_key.
      driver.execute(null, """
          |CREATE TABLE scoped_app_entity (
          |    entity TEXT NOT NULL,
          |    server_id TEXT NOT NULL,
          |    annee TEXT,
          |    payload TEXT NOT NULL,
          |    updated_at TEXT,
          |    context_key TEXT NOT NULL,
          |    PRIMARY KEY (context_key, entity, server_id)
          |)
          """.trimMargin(), 0)
      return QueryResult.Unit
    }

    // Each block fires when oldVersion is at or below its start and newVersion is beyond it, so
    // the chained calls from migrate run every block exactly once.
    private fun migrateInternal(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
    ): QueryResult.Value<Unit> {
      if (oldVersion <= 1L && newVersion > 1L) {
        // SQLite accepts a NOT NULL column from ALTER TABLE only with a non-null default, so
        // existing rows receive the declared default.
        driver.execute(null, """ALTER TABLE sync_queue ADD COLUMN context_key TEXT NOT NULL DEFAULT ''""", 0)
        // Must stay identical to the definition in create, or upgraded and fresh installs diverge.
        driver.execute(null, """
            |CREATE TABLE scoped_sync_meta (
            |    entity TEXT NOT NULL,
            |    last_sync INTEGER,
            |    last_server_update TEXT,
            |    nb_records INTEGER NOT NULL DEFAULT 0,
            |    context_key TEXT NOT NULL,
            |    PRIMARY KEY (context_key, entity)
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE scoped_app_entity (
            |    entity TEXT NOT NULL,
            |    server_id TEXT NOT NULL,
            |    annee TEXT,
            |    payload TEXT NOT NULL,
            |    updated_at TEXT,
            |    context_key TEXT NOT NULL,
            |    PRIMARY KEY (context_key, entity, server_id)
            |)
            """.trimMargin(), 0)
      }
      // Existing rows get NULL in these four columns, matching the nullable Sync_queue fields.
      if (oldVersion <= 2L && newVersion > 2L) {
        driver.execute(null, """ALTER TABLE sync_queue ADD COLUMN label TEXT""", 0)
        driver.execute(null, """ALTER TABLE sync_queue ADD COLUMN natural_key TEXT""", 0)
        driver.execute(null, """ALTER TABLE sync_queue ADD COLUMN reason TEXT""", 0)
        driver.execute(null, """ALTER TABLE sync_queue ADD COLUMN server_values TEXT""", 0)
      }
      return QueryResult.Unit
    }

    // Upgrades in stages so each AfterVersion callback sees the schema exactly as it stood right
    // after its version.
    public override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> {
      var lastVersion = oldVersion

      // Migrate step by step up to each callback's version, running the callback in between
      callbacks.filter { it.afterVersion in oldVersion until newVersion }
        .sortedBy { it.afterVersion }
        .forEach { callback ->
          migrateInternal(driver, lastVersion, callback.afterVersion + 1)
          // Example: old 1, new 3, a callback at 1. migrateInternal(1, 2) adds context_key and the
          // scoped tables but not the version 3 columns, then the callback runs, then the call
          // below migrates 2 to 3. A callback at 3 is filtered out because the range excludes
          // newVersion.
          callback.block(driver)
          lastVersion = callback.afterVersion + 1
        }

      // With no callbacks this single call performs the whole upgrade.
      if (lastVersion < newVersion) {
        migrateInternal(driver, lastVersion, newVersion)
      }
      return QueryResult.Unit
    }
  }
}
