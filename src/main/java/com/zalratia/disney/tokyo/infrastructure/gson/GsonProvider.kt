/*
 * One shared Gson instance, created on first use.
 */
package com.zalratia.disney.tokyo.infrastructure.gson

import com.google.gson.Gson

val gson by lazy { Gson() }
