package com.elnotro.biscate.data

/** A non-2xx answer from the API: the HTTP status and the response body (or "HTTP <status>"). */
class ApiException(val status: Int, message: String) : Exception(message)
