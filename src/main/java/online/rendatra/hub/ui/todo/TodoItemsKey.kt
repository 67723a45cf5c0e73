/*
 * Maps a lazy-list index to the key of items[index]; an out-of-range index throws
 * IndexOutOfBoundsException.
 */
package online.rendatra.hub.ui.todo

// Compose 懒列表 items(key=) 的下标包装: 按下标取出元素后交给 key 函数.
internal class TodoItemsKey<T>(
    private val key: Function1<T, Any>,
    private val items: List<T>,
) : Function1<Int, Any> {
    override operator fun invoke(index: Int) = key.invoke(items[index])
}
