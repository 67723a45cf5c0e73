/*
 * Draws the ops dashboard from the view model's uiState, which is collected as Compose state so
 * every emission recomposes the screen. The screen itself only reads state and calls refresh.
 * VpsCard, ServiceRow and CertRow each render one DTO, and statusColor maps a status string to a
 * text color shared by the service and certificate rows.
 */
package online.rendatra.hub.ui.ops

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import online.rendatra.hub.data.model.SslCertDto
import online.rendatra.hub.data.model.ServiceHealthDto
import online.rendatra.hub.data.model.VpsHardwareDto

/**
 * Ops dashboard: the VPS card, each probed service with its status and latency, and the TLS
 * certificates with their days left. The top bar refreshes and goes back.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OpsDashboardScreen(
    viewModel: OpsDashboardViewModel,
    onBack: () -> Unit,
) {
    // The `by` delegate reads the current value on every use, so each new uiState emission redraws
    // whatever depends on it.
    val state by viewModel.uiState.collectAsState()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("运维看板") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
                },
                actions = {
                    if (state.isLoading) {
                        // The spinner appears next to the refresh button only while loading. The
                        // button is disabled for that time, so it cannot start a second refresh on
                        // top of a running one.
                        CircularProgressIndicator(Modifier.size(20.dp).padding(end = 4.dp), strokeWidth = 2.dp)
                    }
                    IconButton(onClick = { viewModel.refresh() }, enabled = !state.isLoading) {
                        Icon(Icons.Default.Refresh, contentDescription = "刷新")
                    }
                },
            )
        },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // An empty lastRefreshTime shows a placeholder instead of a bare prefix.
            Text(
                if (state.lastRefreshTime.isEmpty()) "尚未刷新" else "上次刷新 ${state.lastRefreshTime}",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The error line does not replace the data, so an error and the earlier data can
            // appear together.
            state.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // With no data yet, the Column ends here, after the refresh line and any error.
            val data = state.data ?: return@Column
            // A missing VPS block shows a fallback line, while the service and certificate
            // sections still render.
            data.vps?.let { VpsCard(it) } ?: Text("VPS 指标暂不可用", color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text("服务状态", fontWeight = FontWeight.Bold)
            // Services appear in list order. An empty list leaves only the section heading.
            data.services.forEach { ServiceRow(it) }
            Text("TLS 证书", fontWeight = FontWeight.Bold)
            data.sslCertificates.forEach { CertRow(it) }
        }
    }
}

@Composable
private fun VpsCard(vps: VpsHardwareDto) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(vps.hostname, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Text("运行 ${vps.uptime}")
            // The load values are joined with " / ", so [0.5, 0.3, 0.2] reads "负载 0.5 / 0.3 /
            // 0.2".
            Text("负载 ${vps.loadAverage.joinToString(" / ")}")
            // A null memory or disk block drops both its text line and its bar, leaving no empty
            // row.
            vps.memory?.let {
                Text("内存 ${it.usedMb} / ${it.totalMb} MB (${it.usagePct}%)")
                LinearProgressIndicator(progress = { (it.usagePct / 100).toFloat() }, modifier = Modifier.fillMaxWidth())
            }
            vps.disk?.let {
                Text("磁盘 ${it.usedGb} / ${it.totalGb} GB (${it.usagePct}%)")
                LinearProgressIndicator(progress = { (it.usagePct / 100).toFloat() }, modifier = Modifier.fillMaxWidth())
            }
        }
    }
}

@Composable
private fun ServiceRow(service: ServiceHealthDto) {
    Card(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(service.name, fontWeight = FontWeight.SemiBold)
                Text(service.endpoint, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Column(horizontalAlignment = Alignment.End) {
                // The raw status string is shown as-is, and its color comes from statusColor.
                Text(service.status, color = statusColor(service.status), fontWeight = FontWeight.Bold)
                Text("${service.latencyMs} ms", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

@Composable
private fun CertRow(cert: SslCertDto) {
    Card(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(cert.domain, fontWeight = FontWeight.SemiBold)
                Text(cert.issuer, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // The days count is colored by the certificate's status string, not by the number of
            // days.
            Text("${cert.daysRemaining} 天", color = statusColor(cert.status), fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Matching is exact and case-sensitive. "UP" and "HEALTHY" get the first color and "DEGRADED" and
 * "WARNING" the second. Any other value, including lowercase forms or an empty string, falls to
 * the third.
 */
private fun statusColor(status: String): Color = when (status) {
    "UP", "HEALTHY" -> Color(0xFF2E7D32)
    "DEGRADED", "WARNING" -> Color(0xFFF9A825)
    else -> Color(0xFFC62828)
}
