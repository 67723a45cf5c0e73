/*
 * Maps a lazy-list index to the content type of items[index]; an out-of-range index throws
 * IndexOutOfBoundsException.
 */
package online.rendatra.hub.ui.todo

// Compose 懒列表 items(contentType=) 的下标包装: 按下标取出元素后交给 contentType 函数.
internal class TodoItemsContentType<T>(
    private val contentType: Function1<T, Any?>,
    private val items: List<T>,
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int) = contentType.invoke(items[index])
}
