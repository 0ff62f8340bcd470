/*
 * Exposes the internal schema and implementation through extensions on EduManageDatabase::class,
 * so callers obtain both without naming EduManageDatabaseImpl.
 */
@file:JvmName("EduManageDatabaseImplKt")

package com.dortarel.edumanage.db.shared

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import com.dortarel.edumanage.db.EduManageDatabase

import kotlin.Unit
import kotlin.reflect.KClass

internal val KClass<EduManageDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = EduManageDatabaseImpl.Schema

/**
 * Each call builds a new instance over the given driver.
 */
internal fun KClass<EduManageDatabase>.newInstance(driver: SqlDriver): EduManageDatabase =
    EduManageDatabaseImpl(driver)
