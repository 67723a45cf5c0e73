package online.rendatra.hub.ui.todo

import online.rendatra.hub.data.model.TodoItem

// Compose 懒列表 items 默认的 contentType: 恒返回 null.
internal object TodoItemsNullContentType : Function1<TodoItem, Void?> {
    override operator fun invoke(it: TodoItem) = null
}
