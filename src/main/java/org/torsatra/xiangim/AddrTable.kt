/*
 * Keeps the address list and the index of the last one that connected; replace resets that index,
 * and onWinner ignores out-of-range indices.
 */
package org.torsatra.xiangim

import org.torsatra.xiangconfig.ImAddr

/**
 * AddrTable —— 连接地址表。
 *
 * 只记一份**使用时的观察**:**当前用哪个、上次连上的是谁**。
 * 换表后胜者清零;胜者下标无效时退回第一条。
 */
class AddrTable(initial: List<ImAddr>) {
    private var addrs: List<ImAddr> = initial
    private var winner: Int = -1

    @Synchronized
    fun replace(new: List<ImAddr>) {
        if (new == addrs) return
        addrs = new
        winner = -1
    }

    @Synchronized fun all(): List<ImAddr> = addrs
    /**
     * With winner at -1 this returns the first entry; an empty list makes first() throw.
     */
    @Synchronized fun current(): ImAddr = addrs.getOrElse(winner) { addrs.first() }
    @Synchronized fun onWinner(index: Int) { if (index in addrs.indices) winner = index }
}
