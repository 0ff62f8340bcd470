package com.dortarel.edumanage.platform

import android.content.Context
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import com.dortarel.edumanage.db.EduManageDatabase

/** Base SQLite locale de l'app (fichier « edumanage.db »). */
class DatabaseDriverFactory(private val context: Context) {
    fun createDriver(): SqlDriver = AndroidSqliteDriver(EduManageDatabase.Schema, context, "edumanage.db")
}
