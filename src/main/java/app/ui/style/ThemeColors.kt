package app.ui.style

import s0.m1_2

/**
 * 앱 테마 컬러 모음
 */

// 라이트 테마 색상
val colorPrimary = m1_2.c(0xFF015BBE)
/**
 * Public like colorPrimary, colorSurface and colorTextPrimary, because the text style objects in
 * this package read them. The rest stay private to this file.
 */
val colorWhite = m1_2.c(0xFFFFFFFF)
private val colorPrimaryContainer = m1_2.c(0xFFD7E2FF)
private val colorOnPrimaryContainer = m1_2.c(0xFF001A40)
private val colorSecondary = m1_2.c(0xFFB12E00)
private val colorOnSecondary = m1_2.c(0xFFFFFFFF)
private val colorSecondaryContainer = m1_2.c(0xFFFFDBD1)
private val colorOnSecondaryContainer = m1_2.c(0xFF3B0900)
private val colorTertiary = m1_2.c(0xFF705574)
private val colorOnTertiary = m1_2.c(0xFFFFFFFF)
private val colorTertiaryContainer = m1_2.c(0xFFFBD7FC)
private val colorOnTertiaryContainer = m1_2.c(0xFF29132E)
private val colorError = m1_2.c(0xFFBA1A1A)
private val colorErrorContainer = m1_2.c(0xFFFFDAD6)
private val colorOnError = m1_2.c(0xFFFFFFFF)
private val colorOnErrorContainer = m1_2.c(0xFF410002)
private val colorBackground = m1_2.c(0xFFFEFBFF)
private val colorOnBackground = m1_2.c(0xFF1B1B1F)
/**
 * colorSurface and colorTextPrimary hold the same values as colorBackground and colorOnBackground,
 * so change each pair together.
 */
val colorSurface = m1_2.c(0xFFFEFBFF)
val colorTextPrimary = m1_2.c(0xFF1B1B1F)
private val colorSurfaceVariant = m1_2.c(0xFFE1E2EC)
private val colorOnSurfaceVariant = m1_2.c(0xFF44474E)
private val colorOutline = m1_2.c(0xFF74777F)
private val colorInverseOnSurface = m1_2.c(0xFFF2F0F4)
private val colorInverseSurface = m1_2.c(0xFF2F3033)
/**
 * Equals colorDarkPrimary, just as colorDarkInversePrimary equals colorPrimary. The light and dark
 * sets swap these two.
 */
private val colorInversePrimary = m1_2.c(0xFFACC7FF)
private val colorShadow = m1_2.c(0xFF000000)
/**
 * Same value as colorPrimary.
 */
private val colorSurfaceTint = m1_2.c(0xFF015BBE)
private val colorOutlineVariant = m1_2.c(0xFFC4C6D0)
/**
 * Opaque. The shared translucent colorScrim at the end of this file is built with b, not c.
 */
private val colorLightScrim = m1_2.c(0xFF000000)

// 다크 테마 색상
private val colorDarkPrimary = m1_2.c(0xFFACC7FF)
private val colorDarkOnPrimary = m1_2.c(0xFF002F67)
private val colorDarkPrimaryContainer = m1_2.c(0xFF004492)
private val colorDarkOnPrimaryContainer = m1_2.c(0xFFD7E2FF)
private val colorDarkSecondary = m1_2.c(0xFFFFB5A0)
private val colorDarkOnSecondary = m1_2.c(0xFF601400)
private val colorDarkSecondaryContainer = m1_2.c(0xFF872100)
private val colorDarkOnSecondaryContainer = m1_2.c(0xFFFFDBD1)
private val colorDarkTertiary = m1_2.c(0xFFDEBCDF)
private val colorDarkOnTertiary = m1_2.c(0xFF402844)
private val colorDarkTertiaryContainer = m1_2.c(0xFF573E5B)
private val colorDarkOnTertiaryContainer = m1_2.c(0xFFFBD7FC)
private val colorDarkError = m1_2.c(0xFFFFB4AB)
private val colorDarkErrorContainer = m1_2.c(0xFF93000A)
private val colorDarkOnError = m1_2.c(0xFF690005)
private val colorDarkOnErrorContainer = m1_2.c(0xFFFFDAD6)
private val colorDarkBackground = m1_2.c(0xFF1B1B1F)
private val colorDarkOnBackground = m1_2.c(0xFFE3E2E6)
private val colorDarkSurface = m1_2.c(0xFF1B1B1F)
private val colorDarkOnSurface = m1_2.c(0xFFE3E2E6)
private val colorDarkSurfaceVariant = m1_2.c(0xFF44474E)
private val colorDarkOnSurfaceVariant = m1_2.c(0xFFC4C6D0)
private val colorDarkOutline = m1_2.c(0xFF8E9099)
private val colorDarkInverseOnSurface = m1_2.c(0xFF1B1B1F)
private val colorDarkInverseSurface = m1_2.c(0xFFE3E2E6)
private val colorDarkInversePrimary = m1_2.c(0xFF015BBE)
private val colorDarkShadow = m1_2.c(0xFF000000)
private val colorDarkSurfaceTint = m1_2.c(0xFFACC7FF)
private val colorDarkOutlineVariant = m1_2.c(0xFF44474E)
private val colorDarkScrim = m1_2.c(0xFF000000)

// 기준 색상
private val colorSeed = m1_2.c(0xFF005BBE)

// 반투명 스크림
val colorScrim = m1_2.b(0x70000000)
