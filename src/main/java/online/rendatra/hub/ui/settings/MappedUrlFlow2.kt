package online.rendatra.hub.ui.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** 将 URL 类字符串经 validateUrl 规范化后再发出。 */
internal fun SettingsViewModel.validatedUrlFlow2(source: Flow<String>): Flow<String?> =
    source.map { validateUrl(it) }
