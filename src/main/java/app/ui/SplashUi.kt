/*
 * Draws the splash screen: a blue gradient fills the screen, and four drawable images are placed
 * with ConstraintLayout, each through SplashImage, which scales the picture to fit its bounds. The
 * upper three images are linked up and down to their neighbours, so their run lies between the
 * screen top and the logomark. The logomark is pinned near the bottom on its own.
 */
package app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstraintLayout
import app.R

/**
 * SplashUi
 * - 인트로 화면 (스플래시 이미지 배치)
 */

/**
 * 애플리케이션의 초기 로딩 화면을 제공하는 Composable 함수입니다.
 * 그라데이션 배경 위에 스플래시 이미지들을 세로로 이어 배치합니다.
 */
@Composable
fun SplashView() {
    /**
     * 그라데이션 정의:
     * - 시작 색상: #013496
     * - 마지막 색상: #2e7aba
     */
    val linearGradient = listOf(
        Color(android.graphics.Color.parseColor("#013496")),
        Color(android.graphics.Color.parseColor("#2e7aba"))
    )

    // Offset.Infinite as the end point makes the gradient run from the top-left corner to the
    // bottom-right corner of whatever size the layout gets.
    ConstraintLayout(
        modifier = Modifier
            .fillMaxSize()
            .background(
                brush = Brush.linearGradient(
                    linearGradient,
                    Offset.Zero,
                    Offset.Infinite
                )
            )
    ) {
        val (imgBgRef, textRef, nameRef, logomark) = createRefs()

        SplashImage(
            modifier = Modifier
                .size(200.dp, 80.dp)
                .constrainAs(imgBgRef) {
                    // Each upper image is tied both ways to its neighbours, so moving, resizing or
                    // removing one shifts where the others settle.
                    top.linkTo(parent.top)
                    bottom.linkTo(textRef.top)
                    centerHorizontallyTo(parent)
                },
            resId = R.drawable.splash_img_bg
        )

        SplashImage(
            modifier = Modifier
                .size(250.dp, 80.dp)
                .constrainAs(textRef) {
                    top.linkTo(imgBgRef.bottom)
                    bottom.linkTo(nameRef.top)
                    centerHorizontallyTo(parent)
                },
            resId = R.drawable.splash_text
        )

        // No fixed size here, so the fillMaxWidth added in SplashImage fills the width left after
        // 60dp of padding per side, e.g. 240dp on a 360dp-wide screen. The height follows the
        // picture's ratio.
        SplashImage(
            modifier = Modifier
                .padding(horizontal = 60.dp)
                .constrainAs(nameRef) {
                    top.linkTo(textRef.bottom)
                    bottom.linkTo(logomark.top)
                    centerHorizontallyTo(parent)
                },
            resId = R.drawable.splash_name
        )

        SplashImage(
            modifier = Modifier
                .size(100.dp, 40.dp)
                .constrainAs(logomark) {
                    // Only the bottom is linked, 40dp above the parent edge, with no top link. It
                    // keeps its place whatever the images above do, and the upper run ends at its
                    // top.
                    bottom.linkTo(parent.bottom, 40.dp)
                    centerHorizontallyTo(parent)
                },
            resId = R.drawable.splash_logomark
        )
    }
}

/**
 * 스플래시 화면에 사용되는 이미지를 표시한다.
 */
@Composable
fun SplashImage(
    modifier: Modifier = Modifier,
    resId: Int
) {
    // fillMaxWidth comes after the caller's modifier, so a size set before it caps the width. Fit
    // keeps the picture's ratio inside that box, e.g. inside 200 by 80dp. All four images share
    // the same contentDescription.
    Image(
        painter = painterResource(resId),
        contentDescription = "Splash Image.",
        modifier = modifier.fillMaxWidth(),
        contentScale = ContentScale.Fit
    )
}
