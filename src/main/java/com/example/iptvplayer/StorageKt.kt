@file:JvmName("StorageKt")

package com.example.iptvplayer

/** رمز حساب البائع الافتراضي. */
const val SELLER_PIN_DEFAULT = "2580"
