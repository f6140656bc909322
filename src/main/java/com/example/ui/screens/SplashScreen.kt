/*
 * Shows a branded splash screen that fades its content in, grows the logo slightly, and calls
 * onFinished only once a minimum display time has passed and the caller reports it is ready. Two
 * effects start their animations when the screen first composes. The second one sets a flag after
 * the fade and a wait, and a third effect, keyed on that flag and isReadyToProceed, fires the
 * callback. The layout is a centered column of logo, title, divider, subtitle, school name and
 * progress bar, with a footer label pinned to the bottom.
 */
package com.example.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.BuildConfig
import com.example.R
import com.example.ui.theme.pureWhite
import com.example.ui.theme.schoolGold
import com.example.ui.theme.schoolGreen
import com.example.ui.theme.schoolGreenContainer
import com.example.ui.theme.softCanvas
import kotlinx.coroutines.delay

/**
 * isReadyToProceed defaults to true, so by default the screen finishes on time alone. A caller
 * that is still loading passes false and flips it to true later to keep the splash on screen.
 */
@Composable
fun SplashScreen(
    isReadyToProceed: Boolean = true,
    onFinished: () -> Unit,
) {
    // The logo starts at 88% size and settles at 100%. remember keeps each Animatable across
    // recompositions, so the animations are not restarted on every frame.
    val logoScale = remember { Animatable(initialValue = 0.88f) }
    val contentAlpha = remember { Animatable(initialValue = 0f) }
    // This is Compose state rather than a plain var, so setting it recomposes the screen and
    // relaunches the effect keyed on it.
    var minDurationElapsed by remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs once per entry into composition, concurrently with the fade effect
    // below.
    LaunchedEffect(Unit) {
        logoScale.animateTo(
            targetValue = 1f,
            animationSpec = tween(durationMillis = 480, easing = FastOutSlowInEasing),
        )
    }

    LaunchedEffect(Unit) {
        contentAlpha.animateTo(targetValue = 1f, animationSpec = tween(durationMillis = 420))
        // The wait begins only after the fade ends: 420 ms of fade plus 1150 ms gives about 1570
        // ms before onFinished can fire.
        delay(1150L)
        minDurationElapsed = true
    }
    // Relaunches whenever either key changes, so whichever condition becomes true last triggers
    // the call. If data is ready at 300 ms, the call waits until about 1570 ms; if data is ready
    // at 3 s, it fires then.
    LaunchedEffect(minDurationElapsed, isReadyToProceed) {
        if (minDurationElapsed && isReadyToProceed) {
            onFinished()
        }
    }

    // The brush is rebuilt on each recomposition. Recompositions happen every animation frame,
    // because the animated values are read during composition.
    val splashBrush = Brush.verticalGradient(
        colors = listOf(
            pureWhite,
            softCanvas,
            schoolGreenContainer.copy(alpha = 0.45f),
        ),
    )

    // The background comes before the inset padding, so the gradient also fills behind the system
    // bars while the content stays inside the safe area.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(splashBrush)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(24.dp),
    ) {
        // Alpha applies to the whole column, so all children fade together. The footer text sits
        // outside the column and is never faded.
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .alpha(contentAlpha.value),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // scale only changes how the logo is drawn, so its 164 dp layout slot stays fixed and
            // the siblings do not shift while it grows.
            Surface(
                modifier = Modifier
                    .size(164.dp)
                    .scale(logoScale.value),
                shape = RoundedCornerShape(28.dp),
                color = pureWhite,
                tonalElevation = 0.dp,
                shadowElevation = 6.dp,
            ) {
                // Logo aplikasi
                Image(
                    painter = painterResource(id = R.drawable.ic_launcher_foreground),
                    contentDescription = stringResource(R.string.cd_school_logo),
                    modifier = Modifier.padding(0.dp)
                )
            }

            Spacer(Modifier.height(28.dp))

            Text(
                text = "CBT EXAMPLE SCHOOL",
                style = MaterialTheme.typography.displaySmall.copy(
                    fontSize = 25.sp,
                    letterSpacing = 0.8.sp,
                ),
                color = schoolGreen,
                textAlign = TextAlign.Center,
                modifier = Modifier.testTag("splash_app_title"),
            )
            Spacer(Modifier.height(8.dp))
            // RoundedCornerShape(50) means 50 percent, which gives the 3 dp gold bar fully rounded
            // ends.
            Box(
                modifier = Modifier
                    .width(56.dp)
                    .height(3.dp)
                    .clip(RoundedCornerShape(50))
                    .background(schoolGold),
            )
            Spacer(Modifier.height(10.dp))
            Text(
                text = stringResource(R.string.splash_subtitle),
                style = MaterialTheme.typography.titleSmall.copy(
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 1.4.sp,
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = stringResource(R.string.school_name),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )

            Spacer(Modifier.height(32.dp))
            // No progress value is passed, so this is the indeterminate bar: it animates
            // continuously and does not reflect real loading progress.
            LinearProgressIndicator(
                modifier = Modifier
                    .width(180.dp)
                    .height(5.dp)
                    .clip(RoundedCornerShape(50))
                    .testTag("splash_loading_indicator"),
                color = schoolGreen,
                trackColor = schoolGreenContainer,
            )
        }

        // The outer Box is already inset by the safe area and 24 dp, so this 12 dp bottom padding
        // adds on top of both.
        Text(
            text = "Versi ${BuildConfig.VERSION_NAME}",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 12.dp)
                .fillMaxWidth()
                .testTag("splash_version_text"),
        )
    }
}
