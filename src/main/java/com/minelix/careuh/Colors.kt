package com.minelix.careuh

import androidx.compose.ui.graphics.Color

// Warna CAREUH: kunyit di atas krem, tinta gelap untuk teks.
val Kunyit = Color(0xFFF2B705)
val Ink = Color(0xFF231C14)
val Ink2 = Color(0xFF463D33)
val Muted = Color(0xFF7A7064)
val Bg = Color(0xFFFBF6E9)
val Jalur = Color(0xFF3FA06A)
val CashGreen = Color(0xFF17692F)
val FeePurple = Color(0xFF6A3FA0)
val Orange = Color(0xFFC2540A)
val OrangeSoft = Color(0xFFFDE8D7)
val GreenSoft = Color(0xFFE2F3E6)
