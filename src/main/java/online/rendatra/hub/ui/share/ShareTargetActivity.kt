/*
 * Receives content shared from other apps: it reads text and an optional image from the incoming
 * intent, shows a Compose bottom sheet, and saves what the user confirms as either a memo or a
 * to-do task. The sheet calls saveMemo or saveTodo and passes a completion callback. Each save
 * runs in a coroutine tied to the activity lifecycle, under a 30-second limit. Each save reports
 * its outcome in a toast, closes the activity only on success, and sends the callback a single
 * true or false so the sheet can leave its waiting state.
 */
package online.rendatra.hub.ui.share

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.lifecycleScope
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import online.rendatra.hub.core.datastore.TokenManager
import online.rendatra.hub.core.util.ImageCompressor
import online.rendatra.hub.data.model.MemoAttachmentDto
import online.rendatra.hub.data.repository.MemosRepository
import online.rendatra.hub.data.repository.TodoRepository
import online.rendatra.hub.ui.theme.LiukoushuiHubTheme

/**
 * Hilt generates the Hilt_ShareTargetActivity base class named here, and the injected fields below
 * are filled during super.onCreate, so they must not be read before that call.
 */
@AndroidEntryPoint(ComponentActivity::class)
class ShareTargetActivity : Hilt_ShareTargetActivity() {

    @Inject
    lateinit var memosRepository: MemosRepository

    @Inject
    lateinit var todoRepository: TodoRepository

    @Inject
    lateinit var tokenManager: TokenManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 1. 接收 Intent 数据
        val type = intent.type
        // EXTRA_TEXT takes precedence, a share carrying only a subject falls back to that, and a
        // share with neither gives an empty string rather than null.
        val text = intent.getStringExtra(Intent.EXTRA_TEXT) ?: intent.getStringExtra(Intent.EXTRA_SUBJECT) ?: ""
        
        // The stream extra is read only for image MIME types such as "image/jpeg"; a "text/plain"
        // share or a missing type gives a null Uri, so the attachment step in saveMemo is skipped.
        val imageUri = if (type?.startsWith("image/") == true) {
            // API 33 adds the class-typed getParcelableExtra, and older releases need the
            // deprecated untyped overload.
            if (Build.VERSION.SDK_INT >= 33) {
                intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
            }
        } else null

        setContent {
            LiukoushuiHubTheme {
                // The memo callback uses the image Uri captured from the launching intent rather
                // than one supplied by the sheet, and dismissing finishes the activity without
                // saving anything.
                ShareTargetBottomSheet(
                    sharedText = text,
                    sharedImageUri = imageUri,
                    onDismiss = {
                        finish() // 关闭时退出 Activity
                    },
                    onSave = { content, visibility, callback ->
                        saveMemo(content, visibility, imageUri, callback)
                    },
                    onSaveTodo = { title, description, priority, dueDate, callback ->
                        saveTodo(title, description, priority, dueDate, callback)
                    }
                )
            }
        }
    }

    /**
     * Compresses and attaches the optional image, then creates the memo and reports the result
     * through onComplete; any image failure stops the save before a memo is created.
     */
    private fun saveMemo(
        content: String,
        visibility: String,
        imageUri: Uri?,
        onComplete: (Boolean) -> Unit
    ) {
        lifecycleScope.launch {
            // This flag is set just before onComplete(true), so the finally block sends false only
            // when no success was reported.
            var isSuccessDone = false
            try {
                // 整个保存流程最多等待 30 秒
                withTimeout(30000) {
                    // 2. 处理图片附件
                    val attachments = mutableListOf<MemoAttachmentDto>()
                    if (imageUri != null) {
                        val compressedResult = ImageCompressor.compressImage(this@ShareTargetActivity, imageUri)
                        if (compressedResult.isSuccess) {
                            val compressed = compressedResult.getOrThrow()
                            
                            // 构造本地离线暂存和同步文件夹
                            val outDir = java.io.File(filesDir, "local_memos_images")
                            
                            // 调用统一的离线上传或暂存逻辑
                            val uploadResult = memosRepository.uploadOrStageAttachment(
                                localImagesDir = outDir,
                                filename = compressed.filename,
                                mimeType = compressed.mimeType,
                                base64Content = compressed.base64Content,
                                rawBytes = compressed.bytes
                            )
                            
                            // The returned attachment is added whether the repository uploaded it
                            // or staged it under local_memos_images, and a failure ends the save
                            // at this point.
                            if (uploadResult.isSuccess) {
                                attachments.add(uploadResult.getOrThrow())
                            } else {
                                Toast.makeText(this@ShareTargetActivity, "图片暂存与上传失败: ${uploadResult.exceptionOrNull()?.localizedMessage}", Toast.LENGTH_LONG).show()
                                // Returning from withTimeout skips memo creation, the block
                                // completes normally, and the finally block then reports false.
                                return@withTimeout
                            }
                        } else {
                            Toast.makeText(this@ShareTargetActivity, compressedResult.exceptionOrNull()?.localizedMessage ?: "图片处理失败", Toast.LENGTH_LONG).show()
                            return@withTimeout
                        }
                    }

                    // 3. 存入 Memos
                    val result = memosRepository.createMemo(content, visibility, attachments)
                    if (result.isSuccess) {
                        val memo = result.getOrThrow()
                        isSuccessDone = true
                        onComplete(true)
                        
                        // 检查是上传成功还是离线暂存
                        val isLocal = memo.name.startsWith("memos/local_")
                        val cachedToken = tokenManager.getCachedMemosToken()
                        val tokenNotBound = cachedToken.isBlank()
                        
                        // For example, a memo named "memos/local_…" with a non-blank cached token
                        // gets the offline-queue message, while a server-assigned name, or a local
                        // name with a blank token, gets the plain saved message.
                        val successMsg = if (isLocal && !tokenNotBound) {
                            "图片与便签已暂存离线队列，联网自动同步"
                        } else {
                            "已存入 Memos 便签"
                        }
                        Toast.makeText(this@ShareTargetActivity, successMsg, Toast.LENGTH_SHORT).show()
                        // The activity finishes only on success, which leaves the sheet open after
                        // any failure so the user can retry.
                        finish() // 成功后退出
                    } else {
                        Toast.makeText(this@ShareTargetActivity, "保存失败: ${result.exceptionOrNull()?.localizedMessage}", Toast.LENGTH_LONG).show()
                    }
                }
            } catch (e: TimeoutCancellationException) {
                // This catch must come before the CancellationException one because
                // TimeoutCancellationException is a subclass of it, and here a timeout is handled
                // as an ordinary failure.
                Toast.makeText(this@ShareTargetActivity, "保存超时，请重试", Toast.LENGTH_LONG).show()
            } catch (e: java.util.concurrent.CancellationException) {
                // Any other cancellation, such as the lifecycle scope being cancelled when the
                // activity is destroyed, is rethrown so the coroutine ends as cancelled instead of
                // showing an error toast.
                throw e
            } catch (e: Exception) {
                Toast.makeText(this@ShareTargetActivity, "保存异常: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
            } finally {
                if (!isSuccessDone) {
                    // 未成功（失败、超时或取消）时通知回调，解除界面的等待状态
                    onComplete(false)
                }
            }
        }
    }

    /**
     * Follows the same flow as saveMemo without an attachment step: one repository call under the
     * 30-second limit, a toast for every outcome, and finish only on success.
     */
    private fun saveTodo(
        title: String,
        description: String,
        priority: Int,
        dueDate: String?,
        onComplete: (Boolean) -> Unit
    ) {
        lifecycleScope.launch {
            var isSuccessDone = false
            try {
                withTimeout(30000) {
                    // Priority and dueDate are passed through unchanged, so a null dueDate reaches
                    // the repository as null.
                    val result = todoRepository.createTask(title, description, priority, dueDate)
                    if (result.isSuccess) {
                        // The flag must be set before onComplete(true) so the finally block does
                        // not send a second, false result.
                        isSuccessDone = true
                        onComplete(true)
                        Toast.makeText(this@ShareTargetActivity, "已成功创建 Vikunja 待办", Toast.LENGTH_SHORT).show()
                        finish()
                    } else {
                        Toast.makeText(this@ShareTargetActivity, "创建待办失败: ${result.exceptionOrNull()?.localizedMessage}", Toast.LENGTH_LONG).show()
                    }
                }
            } catch (e: TimeoutCancellationException) {
                Toast.makeText(this@ShareTargetActivity, "创建待办超时，请重试", Toast.LENGTH_LONG).show()
            } catch (e: java.util.concurrent.CancellationException) {
                // This is rethrown for the same reason as in saveMemo, and the timeout catch above
                // it has to stay first.
                throw e
            } catch (e: Exception) {
                Toast.makeText(this@ShareTargetActivity, "创建待办异常: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
            } finally {
                if (!isSuccessDone) {
                    // This releases the sheet's waiting state after a failure, a timeout, an
                    // exception or a cancellation.
                    onComplete(false)
                }
            }
        }
    }
}
