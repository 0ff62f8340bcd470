/*
 * Steps of the bulletin screen: classes, students and detail views.
 */
package com.dortarel.edumanage.ui.screens

internal enum class BulletinStep { CLASSES, STUDENTS, DETAIL }
