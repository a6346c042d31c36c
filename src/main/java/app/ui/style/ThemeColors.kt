/*
 * Theme colors as Compose Color values from 0xAARRGGBB literals, in a light set, a dark set with
 * matching role names, a seed color and a translucent scrim. Only colorPrimary, colorWhite,
 * colorSurface, colorTextPrimary and colorScrim are public. HeaderTextStyles and ContentTextStyles
 * read colorPrimary, colorWhite and colorTextPrimary, and the private values can be read only from
 * this file. All literals except the scrim start with alpha 0xFF, so those colors are opaque.
 */
package app.ui.style

import androidx.compose.ui.graphics.Color

/**
 * 앱 테마 컬러 모음
 */

// 라이트 테마 색상
val colorPrimary = Color(0xFF015BBE)
/**
 * Read by both title styles. From here through colorLightScrim, every entry is private except
 * colorSurface and colorTextPrimary.
 */
val colorWhite = Color(0xFFFFFFFF)
private val colorPrimaryContainer = Color(0xFFD7E2FF)
private val colorOnPrimaryContainer = Color(0xFF001A40)
private val colorSecondary = Color(0xFFB12E00)
private val colorOnSecondary = Color(0xFFFFFFFF)
private val colorSecondaryContainer = Color(0xFFFFDBD1)
private val colorOnSecondaryContainer = Color(0xFF3B0900)
private val colorTertiary = Color(0xFF705574)
private val colorOnTertiary = Color(0xFFFFFFFF)
private val colorTertiaryContainer = Color(0xFFFBD7FC)
private val colorOnTertiaryContainer = Color(0xFF29132E)
private val colorError = Color(0xFFBA1A1A)
private val colorErrorContainer = Color(0xFFFFDAD6)
private val colorOnError = Color(0xFFFFFFFF)
private val colorOnErrorContainer = Color(0xFF410002)
private val colorBackground = Color(0xFFFEFBFF)
private val colorOnBackground = Color(0xFF1B1B1F)
val colorSurface = Color(0xFFFEFBFF)
/**
 * Used by ContentTextStyles.bodyStyle; it has the same value as colorOnBackground and
 * colorDarkBackground.
 */
val colorTextPrimary = Color(0xFF1B1B1F)
private val colorSurfaceVariant = Color(0xFFE1E2EC)
private val colorOnSurfaceVariant = Color(0xFF44474E)
private val colorOutline = Color(0xFF74777F)
private val colorInverseOnSurface = Color(0xFFF2F0F4)
private val colorInverseSurface = Color(0xFF2F3033)
/**
 * Same value as colorDarkPrimary, just as colorDarkInversePrimary matches the light colorPrimary.
 */
private val colorInversePrimary = Color(0xFFACC7FF)
private val colorShadow = Color(0xFF000000)
/**
 * Same value as colorPrimary.
 */
private val colorSurfaceTint = Color(0xFF015BBE)
private val colorOutlineVariant = Color(0xFFC4C6D0)
/**
 * Opaque. The shared translucent colorScrim at the end of this file is built with Color(Int), not Color(Long).
 */
private val colorLightScrim = Color(0xFF000000)

// 다크 테마 색상
private val colorDarkPrimary = Color(0xFFACC7FF)
/**
 * The dark set mirrors the light role names with a Dark infix and is entirely file-private.
 */
private val colorDarkOnPrimary = Color(0xFF002F67)
private val colorDarkPrimaryContainer = Color(0xFF004492)
private val colorDarkOnPrimaryContainer = Color(0xFFD7E2FF)
private val colorDarkSecondary = Color(0xFFFFB5A0)
private val colorDarkOnSecondary = Color(0xFF601400)
private val colorDarkSecondaryContainer = Color(0xFF872100)
private val colorDarkOnSecondaryContainer = Color(0xFFFFDBD1)
private val colorDarkTertiary = Color(0xFFDEBCDF)
private val colorDarkOnTertiary = Color(0xFF402844)
private val colorDarkTertiaryContainer = Color(0xFF573E5B)
private val colorDarkOnTertiaryContainer = Color(0xFFFBD7FC)
private val colorDarkError = Color(0xFFFFB4AB)
private val colorDarkErrorContainer = Color(0xFF93000A)
private val colorDarkOnError = Color(0xFF690005)
private val colorDarkOnErrorContainer = Color(0xFFFFDAD6)
private val colorDarkBackground = Color(0xFF1B1B1F)
private val colorDarkOnBackground = Color(0xFFE3E2E6)
private val colorDarkSurface = Color(0xFF1B1B1F)
private val colorDarkOnSurface = Color(0xFFE3E2E6)
private val colorDarkSurfaceVariant = Color(0xFF44474E)
private val colorDarkOnSurfaceVariant = Color(0xFFC4C6D0)
private val colorDarkOutline = Color(0xFF8E9099)
private val colorDarkInverseOnSurface = Color(0xFF1B1B1F)
private val colorDarkInverseSurface = Color(0xFFE3E2E6)
private val colorDarkInversePrimary = Color(0xFF015BBE)
private val colorDarkShadow = Color(0xFF000000)
private val colorDarkSurfaceTint = Color(0xFFACC7FF)
private val colorDarkOutlineVariant = Color(0xFF44474E)
private val colorDarkScrim = Color(0xFF000000)

// 기준 색상
private val colorSeed = Color(0xFF005BBE)

// 반투명 스크림
val colorScrim = Color(0x70000000)
