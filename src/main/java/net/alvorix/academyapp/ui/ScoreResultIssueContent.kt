/*
 * Shows the end of the score screen in one of two states, chosen from vm.issueResult each time it
 * composes. With a result, it shows a tick and the certificate code, an optional button that opens
 * the certificate, and a button that clears the exam and issue state before moving to the
 * certificates screen. Without one, it shows any vm.issueError above a button that calls
 * vm.issueCertificate with the given track and passToken. That button's busy state comes from
 * vm.busy.
 */
package net.alvorix.academyapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.alvorix.academyapp.data.IssueResult
import net.alvorix.academyapp.ui.theme.sentinelGreen

/**
 * Footer of the score screen: the issued certificate with its actions,
 * or the button that requests the certificate.
 */
@Composable
internal fun LazyItemScope.ScoreResultIssueContent(
  vm: AcademyViewModel,
  openUrl: (String) -> Unit,
  reduced: Boolean,
  onGoCerts: () -> Unit,
  track: String,
  passToken: String,
) {
  Spacer(Modifier.height(18.dp))
  // Reading the result into a local lets the null check smart-cast for the code text and the url
  // test.
  val issue: IssueResult? = vm.issueResult
  if (issue != null) {
    Row(
        modifier = Modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
        content = {
      DrawnTick(modifier = Modifier.size(26.dp), playKey = 1, reduced = reduced)
      Spacer(Modifier.size(8.dp))
      Text(
          text = stringResource(108) + " · " + issue.code,
          color = sentinelGreen,
          style = MaterialTheme.typography.titleMedium,
      )
    })
    // The open button is hidden when the result carries no URL path; the path is appended to the
    // Academy's address.
    if (!issue.url.isBlank()) {
      Spacer(Modifier.height(12.dp))
      // The click handler reads vm.issueResult again when tapped, not the captured issue. It
      // passes that result's url through vm.certificateAddress before handing it to openUrl.
      GhostButton(
          text = stringResource(109),
          onClick = {
            openUrl.invoke(vm.certificateAddress(vm.issueResult!!.url))
          },
          modifier = Modifier.fillMaxWidth(),
          reduced = reduced,
      )
    }
    Spacer(Modifier.height(8.dp))
    // Both clears run before onGoCerts, so the view model no longer holds the exam or the issued
    // result once the navigation callback runs.
    PrimaryButton(
        text = stringResource(42),
        onClick = {
          vm.clearExam()
          vm.clearIssue()
          onGoCerts.invoke()
        },
        modifier = Modifier.fillMaxWidth(),
        reduced = reduced,
    )
  } else {
    // The error appears only in the request state, above the button, so a failed request still
    // leaves the button there to try again.
    val err: String? = vm.issueError
    if (err != null) {
      ErrorLine(err)
      Spacer(Modifier.height(8.dp))
    }
    PrimaryButton(
        text = stringResource(107),
        onClick = { vm.issueCertificate(track, passToken) },
        modifier = Modifier.fillMaxWidth(),
        busy = vm.busy,
        reduced = reduced,
    )
  }
}
