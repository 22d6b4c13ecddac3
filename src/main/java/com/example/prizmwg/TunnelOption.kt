/*
 * Holds an icon, tint, label and the callback it runs.
 */
package com.example.prizmwg

class TunnelOption(
    val icon: Int,
    val tint: Long,
    val label: String,
    val action: () -> Unit
)
