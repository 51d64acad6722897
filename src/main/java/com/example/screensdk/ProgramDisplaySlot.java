/*
 * Represents a time window, given by start and end, with a list of topics that holds no
 * duplicates. Additions take the write lock of a read-write lock. Slots sort by their start time
 * through compareTo.
 */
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
     * Duplicates are found with indexOf, that is by equals, so adding the same topic twice leaves
     * one entry and keeps the first position.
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
     * The write lock is held across the whole loop, and AddItem takes the same write lock again,
     * which ReentrantReadWriteLock allows for the owning thread. The list is therefore added as
     * one step. A null topiclist throws NullPointerException.
     */
    public void AddItemList(List<ProgramTopic> topiclist) {
        lockPlayList.writeLock().lock();

        for (int j = 0; j < topiclist.size(); j++)
            AddItem(topiclist.get(j));

        lockPlayList.writeLock().unlock();
    }

    /**
     * Returns the live list itself, without taking the lock.
     */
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

        // Slots are ordered by their start, so [5,8] comes before [10,20] and [10,20] before
        // [15,30]; a slot compared with itself gives 0.
        return Long.compare(start, t.getStart());
    }

}
