package online.rendatra.hub.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Article
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Read-only settings card listing each service's base address and a fixed token caption. It offers
 * no input, so nothing here can change a value.
 */
@Composable
fun ColumnScope.SettingsCardContent(
    blogBaseUrl: State<String>,
    todoBaseUrl: State<String>,
    memosBaseUrl: State<String>,
    aiBaseUrl: State<String>,
    deepSeekModel: State<String>
) {
    // Declared on ColumnScope but lays out its own inner Column. The 16.dp padding and 12.dp
    // spacing apply inside the card, not from the caller's column.
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // SpaceBetween pushes the title group to the start and the badge to the end of the full
        // width.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Null description because the title text beside it already names the section.
                Icon(imageVector = Icons.Default.Lock, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                Text(text = "服务配置与凭据", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            }
            Surface(shape = CircleShape, color = MaterialTheme.colorScheme.primaryContainer) {
                Text(
                    text = "👑 已激活·终身 VIP",
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.primary
                )
            }
        }
        Text(
            text = "云端服务地址、Halo PAT、Vikunja 同步令牌及 AI 智能助手均已永久内置绑定，开箱即用，无需配置且不可篡改。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )

        // Each item has a divider above it but none below, so the last item ends the card without
        // a line.
        HorizontalDivider(modifier = Modifier.padding(vertical = 2.dp))

        // Passing blogBaseUrl.value rather than the State reads it during composition, so this
        // card recomposes whenever the address changes.
        BuiltInConfigItem(
            icon = Icons.Default.Article,
            title = "Halo 博客服务",
            baseUrl = blogBaseUrl.value,
            tokenStatus = "PAT 访问令牌：已官方内置绑定 🔒"
        )

        HorizontalDivider(modifier = Modifier.padding(vertical = 2.dp))

        BuiltInConfigItem(
            icon = Icons.Default.CheckCircle,
            title = "Vikunja 待办同步",
            baseUrl = todoBaseUrl.value,
            tokenStatus = "API 令牌：已官方内置绑定 · 启用多端云同步 🔒"
        )

        HorizontalDivider(modifier = Modifier.padding(vertical = 2.dp))

        BuiltInConfigItem(
            icon = Icons.Default.EditNote,
            title = "Memos 便签服务",
            baseUrl = memosBaseUrl.value,
            tokenStatus = "服务节点：已官方内置绑定 🔒"
        )

        HorizontalDivider(modifier = Modifier.padding(vertical = 2.dp))

        // The model name is read from its State inside the caption string, so a new model value
        // recomposes this row with the updated text.
        BuiltInConfigItem(
            icon = Icons.Default.AutoAwesome,
            title = "AI 智能助手 (Magpie)",
            baseUrl = aiBaseUrl.value,
            tokenStatus = "模型: ${deepSeekModel.value} · 访问密钥已内置锁定 🔒"
        )
    }
}
