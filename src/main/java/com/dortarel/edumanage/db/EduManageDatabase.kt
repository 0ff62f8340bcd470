/*
 * Gives access to the database through a companion object: Schema and the invoke factory both
 * delegate to the schema and newInstance extensions on this interface's class.
 */
package com.dortarel.edumanage.db

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.dortarel.edumanage.db.shared.newInstance
import com.dortarel.edumanage.db.shared.schema

/**
 * Extends Transacter, so eduManageQueries calls can be grouped inside transactions.
 */
public interface EduManageDatabase : Transacter {
  public val eduManageQueries: EduManageQueries

  public companion object {
    public val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = EduManageDatabase::class.schema

    /**
     * Lets callers write EduManageDatabase(driver) to get an instance bound to that driver.
     */
    public operator fun invoke(driver: SqlDriver): EduManageDatabase =
        EduManageDatabase::class.newInstance(driver)
  }
}
