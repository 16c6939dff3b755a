// Stand-in for the libbox core's gomobile runtime: the handles that Go holds for Java objects.
package go

object Seq {
    private var next = 0
    private val refs = HashMap<Int, Any>()

    @Synchronized fun track(obj: Any): Int {
        refs[++next] = obj
        return next
    }

    @Synchronized fun isLive(refnum: Int) = refnum in refs

    @JvmStatic @Synchronized fun destroyRef(refnum: Int) {
        refs.remove(refnum)
    }
}
