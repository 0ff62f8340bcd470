package com.dortarel.edumanage.data.network

/**
 * A failed HTTP answer from the school server: its status, the message to show and the server's
 * error code ("" when the body carried none).
 */
class ApiHttpException(
    val statusCode: Int,
    message: String,
    val errorCode: String = "",
) : Exception(message)
