/*
 * Shows one full-screen composable chosen by the view model's phase, and in the main phase routes
 * between tab roots and a detail layer of road, lesson and exam screens. The selected tab and the
 * open detail are local remembered state; a non-null detail always wins over the tab. Screen
 * callbacks and the back handler move detail back to the road or to null. Back from an exam also
 * calls vm.clearExam(). A bottom bar shows on tab roots and roads, and picking a tab clears any
 * detail.
 */
package net.alvorix.academyapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import net.alvorix.academyapp.ui.theme.sentinelContainer
import net.alvorix.academyapp.ui.theme.sentinelGreen
import net.alvorix.academyapp.ui.theme.sentinelMuted
import net.alvorix.academyapp.ui.theme.sentinelSurfaceVariant

@Composable
fun AppRoot() {
    val vm = rememberAcademyViewModel()
    val reduced = rememberReducedMotion()
    // Both values are held above the phase switch, so leaving MAIN for LOCKED and coming back
    // keeps the same tab and detail while AppRoot stays composed.
    var tab by remember { mutableStateOf(Tab.HOME) }
    var detail by remember { mutableStateOf<Detail?>(null) }

    // Called on every phase, before the switch, so it runs whether or not the user is signed in.
    PlatformLifecycleEffects(vm)
    // Back steps one level: a lesson or exam returns to its track's road, and a road falls to the
    // else branch and clears detail, revealing the current tab.
    PlatformBackHandler(detail != null) {
        detail = when (val d = detail) {
            is Detail.Lesson -> Detail.Road(d.track)
            is Detail.Exam -> {
                // Only this back path clears the exam state; onDone below returns to the road
                // without calling clearExam.
                vm.clearExam()
                Detail.Road(d.track)
            }
            else -> null
        }
    }

    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background), contentAlignment = Alignment.TopStart) {
        when (vm.phase) {
            AppPhase.BOOT -> LoadingBlock()
            AppPhase.LOCKED -> LockScreen(vm, reduced)
            AppPhase.AUTH -> AuthScreen(vm, reduced)
            AppPhase.PENDING_CONFIRM -> PendingConfirmScreen(vm)
            AppPhase.MAIN -> {
                // A road counts as a root for the bar, while lesson and exam screens take the full
                // height.
                val showBar = detail == null || detail is Detail.Road
                Column(Modifier.fillMaxSize()) {
                    // weight(1f) gives the content all the height left after the bar, so the bar
                    // stays pinned at the bottom.
                    Box(Modifier.weight(1f).fillMaxWidth()) {
                        // LessonScreen gets no lesson ids, so each way into a lesson calls
                        // vm.openLesson before setting detail. A quiz exam carries a course and no
                        // mode, and a final carries a mode and no course.
                        when (val d = detail) {
                            is Detail.Road -> TrackRoadScreen(
                                vm = vm,
                                trackSlug = d.trackSlug,
                                reduced = reduced,
                                onOpenLesson = { t, c, l -> vm.openLesson(t, c, l); detail = Detail.Lesson(t, c, l) },
                                onStartQuiz = { t, c -> detail = Detail.Exam(t, "quiz", c, null) },
                                onStartFinal = { t, mode -> detail = Detail.Exam(t, "final", null, mode) },
                            )
                            is Detail.Lesson -> LessonScreen(
                                vm = vm,
                                reduced = reduced,
                                onNavigateLesson = { t, c, l -> vm.openLesson(t, c, l); detail = Detail.Lesson(t, c, l) },
                                onBack = { detail = Detail.Road(d.track) },
                            )
                            is Detail.Exam -> ExamScreen(
                                vm = vm,
                                track = d.track,
                                kind = d.kind,
                                course = d.course,
                                mode = d.mode,
                                reduced = reduced,
                                onDone = { detail = Detail.Road(d.track) },
                                onGoCerts = { detail = null; tab = Tab.CERTS },
                            )
                            // With no detail open, the tab picks the root screen; Home and Tracks
                            // open a road by the tapped item's slug.
                            null -> when (tab) {
                                Tab.HOME -> HomeScreen(vm, reduced, onOpenRoad = { detail = Detail.Road(it.slug) })
                                Tab.TRACKS -> TracksScreen(vm, reduced, onOpenRoad = { detail = Detail.Road(it.slug) })
                                Tab.CERTS -> CertificatesScreen(vm, reduced)
                                Tab.SETTINGS -> SettingsScreen(vm, reduced)
                            }
                        }
                    }
                    // The bottom bar is shown on the tab roots and on track roads only.
                    if (showBar) BottomBar(current = tab, onSelect = { tab = it; detail = null })
                }
            }
        }
    }
}

/**
 * Draws one equal-width cell per Tab entry, in declaration order. The selected cell gets the
 * container background and green icon and label, the others get muted colours. A tap only reports
 * the tab through onSelect; AppRoot sets the tab and clears detail there.
 */
@Composable
private fun BottomBar(current: Tab, onSelect: (Tab) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(sentinelSurfaceVariant)
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Tab.entries.forEach { t ->
            val selected = t == current
            Column(
                Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (selected) sentinelContainer else sentinelSurfaceVariant)
                    .clickable { onSelect(t) }
                    .padding(vertical = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(
                    imageVector = t.icon,
                    contentDescription = stringResource(t.labelRes),
                    tint = if (selected) sentinelGreen else sentinelMuted,
                )
                Spacer(Modifier.height(3.dp))
                Text(
                    stringResource(t.labelRes),
                    style = MaterialTheme.typography.labelSmall,
                    color = if (selected) sentinelGreen else sentinelMuted,
                )
            }
        }
    }
}
