package com.elnotro.biscate.data

/** Environments the app can talk to. */
enum class Stage { LOCAL, LAN, PRODUCTION }
