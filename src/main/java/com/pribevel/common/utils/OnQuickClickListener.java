/*
 * Runs a callback once a view has been clicked six times within 4600 ms, tracking the last six
 * click times in a sliding array with the oldest first.
 */
package com.pribevel.common.utils;

import android.os.SystemClock;
import android.view.View;

/**
 * 在指定时间内连续点击指定次数后执行 runnable
 */


public class OnQuickClickListener implements View.OnClickListener{
    //连续点击需在此时间内完成(毫秒)
    long DURATION = 1000 * 4 + 3 * 200;

    //设定连续次数
    private static final int COUNTS = 6;

    //记录时间数组
    long [] mHits=new long[COUNTS];

    private Runnable runnable = null;

    public OnQuickClickListener(Runnable r) {
        this.runnable = r;
    }

    @Override
    public void onClick(View v) {
        //将mHits数组内容往前搬移1个单位
        System.arraycopy(mHits,1,mHits,0,mHits.length-1);

        //获得当前的系统时间赋值给数组最后一位
        mHits[mHits.length-1] = SystemClock.uptimeMillis();

        //判断数组状况,确定是否已经点击指定次数
        if(SystemClock.uptimeMillis() - mHits[0] <= DURATION){
            // Reaching here means the oldest of the last six clicks lies within 4600 ms. For
            // example, clicks 800 ms apart span 4000 ms. Zeroing the array makes the next trigger
            // need six new clicks.
            for (int i = 0; i < mHits.length; i++) {//清理数组
                mHits[i] = 0;
            }

            if (this.runnable != null) {
                this.runnable.run();
            }
        }
    }

}
