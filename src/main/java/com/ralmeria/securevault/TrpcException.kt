/*
 * Carries the tRPC error code, HTTP status and message that TrpcClient.unwrap extracts.
 */
package com.ralmeria.securevault

class TrpcException(
    val trpcCode: String?,
    val httpStatus: Int?,
    message: String
) : Exception(message)
