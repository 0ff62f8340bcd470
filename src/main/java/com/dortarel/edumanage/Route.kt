/*
 * Lists the top-level screens the app navigates between.
 */
package com.dortarel.edumanage

enum class Route { SPLASH, WIZARD, LOGIN, DEVICE_WAIT, EVALUATOR, DASHBOARD, SECTION, MODULE, WEB }
