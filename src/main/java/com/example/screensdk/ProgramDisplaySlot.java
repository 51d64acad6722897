package com.example.screensdk;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class ProgramDisplaySlot implements Comparable<ProgramDisplaySlot> {


    public ProgramDisplaySlot(long nStart, long nEnd) {
        start = nStart;
        end = nEnd;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    /**
     * Duplicates, as judged by the topic's equals, are skipped, so each topic appears at most
     * once.
     */
    public void AddItem(ProgramTopic topic) {
        lockPlayList.writeLock().lock();

        int nIdx = curPlayList.indexOf(topic);
        if (nIdx < 0) {
            curPlayList.add(topic);
        }

        lockPlayList.writeLock().unlock();
    }

    /**
     * AddItem takes the same write lock again. This works only because the lock is reentrant, and
     * it keeps the whole list addition atomic.
     */
    public void AddItemList(List<ProgramTopic> topiclist) {
        lockPlayList.writeLock().lock();

        for (int j = 0; j < topiclist.size(); j++)
            AddItem(topiclist.get(j));

        lockPlayList.writeLock().unlock();
    }

    public List<ProgramTopic> getCurPlayList() {
        return curPlayList;
    }

    //播放开始时间
    private long start = 0;
    //播放结束时间
    private long end = 0;
    private ReadWriteLock lockPlayList = new ReentrantReadWriteLock();
    private List<ProgramTopic> curPlayList = new ArrayList<ProgramTopic>();

    @Override
    public int compareTo(ProgramDisplaySlot t) {

        // Never returns 0. It returns 1 only when this slot starts after the other ends, as with
        // [10,20] against [5,8]. Overlapping slots such as [10,20] and [15,30] each return -1
        // against the other.
        if (start > t.getEnd()) {
            return 1;
        } else {
            return -1;
        }
    }

}
