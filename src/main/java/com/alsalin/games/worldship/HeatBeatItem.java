/*
 * Pairs a purchase and its trade id with a heartbeat counter, all as public fields with no checks.
 */
package com.alsalin.games.worldship;

import com.alsalin.games.worldship.util.Purchase;

/**
 * 待游戏服务器确认的支付，count为距下次通知游戏还剩的心跳数
 */
public class HeatBeatItem {

    public Purchase purchase;
    public int count;
    public String tradeid;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
