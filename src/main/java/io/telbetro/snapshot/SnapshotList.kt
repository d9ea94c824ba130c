/*
 * Exposes a list whose mutators never touch the current contents: each copies them into a new
 * ArrayList, changes the copy and stores it in the holder, so earlier readers and iterators keep
 * the old list. takeAll hands over the current list and leaves the holder empty.
 */
package io.telbetro.snapshot

class SnapshotList<T>(value: List<T>) : AbstractList<T>() {

    private val holder = ValueHolder(value)

    constructor(): this(emptyList())

    fun insert(element: T, index: Int = size) {
        modify(+1) { it.add(index, element) }
    }

    fun remove(element: T) = modify(-1) { it.remove(element) }
    fun clear() = modify(-size) { it.clear() }
    fun removeAt(index: Int) = modify(-1) { it.removeAt(index) }
    fun set(index: Int, element: T) = modify(0) { it.set(index, element) }

    fun takeAll(): List<T> {
        val list = holder.value
        holder.value = emptyList()
        return list
    }

    override val size: Int
        get() = holder.value.size

    override fun isEmpty() = holder.value.isEmpty()
    override fun contains(element: T) = holder.value.contains(element)
    override fun get(index: Int) = holder.value[index]
    override fun indexOf(element: T) = holder.value.indexOf(element)
    override fun lastIndexOf(element: T) = holder.value.lastIndexOf(element)
    override fun iterator() = holder.value.iterator()

    // Applies the change to a fresh copy of the contents, then publishes the copy.
    private fun <R> modify(sizeDelta: Int, function: (ArrayList<T>) -> R): R {
        // sizeDelta only sets the copy's starting capacity, clamped at 0.
        val list = ArrayList<T>(maxOf(size + sizeDelta, 0)).apply { addAll(this@SnapshotList) }
        // If function throws, the holder keeps the old list unchanged.
        return function(list).also { holder.value = list }
    }

}
