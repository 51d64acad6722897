/*
 * Schedules and plays timed display nodes built from programs. The OnUpdateNodeList callback turns
 * a program's topics and media into nodes with start and end seconds and appends them to a queue
 * of at most 100. A worker thread started by Initialze calls CheckNodeList about once a second: it
 * stops the current node when its end passes and starts the queue head when its window opens. The
 * queue and the current node are shared between these threads under one read-write lock, of which
 * only the write lock is used. ForceStopAll and ForceResumeAll pause and resume the checks without
 * stopping the thread.
 */
package com.example.screensdk;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class ProgramDisplay implements Runnable {


    public ProgramDisplay() {
    }

    /**
     * Sleeps first, so the first check comes one second after start. All exceptions, interruption
     * included, are swallowed, and the loop goes on until bExit is seen.
     */
    @Override
    public void run() {
        // 判断是否需要退出
        while (!bExit) {
            try {
                Thread.sleep(1000);
                // 进行检查
                if (!bforcestop)
                    CheckNodeList();

            } catch (Exception e) {
            }
        }
    }


    public boolean Initialze() {
        if (bInit)
            return true;

        // A thread left by UnInitialze ends after its current sleep; wait for it, then start anew.
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        bExit = false;
        thread = new Thread(this);

        thread.start();

        bInit = true;
        return true;
    }

    public boolean UnInitialze() {
        if (!bInit)
            return true;

        // Only signals the thread and does not wait; the queue and the current node are kept as
        // they are.
        bExit = true;
        bInit = false;
        return true;
    }


    /**
     * 节点播放列表是否空闲
     *
     * @return 列表为空且没有节点在播放返回true; 否则返回false
     */
    public boolean NodeListIsFree() {

        lockDisplayNodes.writeLock().lock();

        // True only when nothing is queued and nothing is playing.
        boolean bFree = nodelist.size() <= 0 && curnode == null;

        lockDisplayNodes.writeLock().unlock();

        return bFree;
    }

    public IUpdateNodeList GetIUpdateNodeList() {
        // Created on first request; later calls return the same instance.
        if (iUpdateNodeList == null) {
            iUpdateNodeList = new IUpdateNodeList() {
                /**
                 * 播放列表回调
                 * @param program 节目
                 * @param expectStart 期望开始时间
                 * @param expiredendtime 期望过期时间
                 * @return 返回下一个节点的开始时间
                 */
                public long OnUpdateNodeList(Program program, long expectStart, long expiredendtime) {
                    // Times are seconds, as in CheckNodeList. Example: expectStart 1000, interval
                    // "10", two image media, expiredendtime 1015. The first node covers 1000–1010
                    // and nStart becomes 1011. The second covers 1011–1015 because its end is
                    // clipped, nStart becomes 1022, the loops stop, and 1022 is returned.
                    long nStart = expectStart;

                    lockDisplayNodes.writeLock().lock();
                    try {
                        // 处理节目列表
                        for (int i = 0; i < program.getListTopics().size() && nodelist.size() < MAX_DISPLAY_NODE && nStart < expiredendtime; i++) {

                            ProgramTopic topic = program.getListTopics().get(i);

                            // 先从topic上取 screensaverinterval，没有则取全局配置中的
                            String strInterval = ScreenIoTClientSDK.getDeviceConfig().getDeviceDisplaySettings().getScreensaverinterval();
                            if (topic.getTopicsettings()!=null &&
                                    topic.getTopicsettings().getScreensaverinterval()!=null &&
                                    topic.getTopicsettings().getScreensaverinterval().length()>0)
                                strInterval = topic.getTopicsettings().getScreensaverinterval();

                            // For a topic with no media nothing is added and nStart is unchanged.
                            long nEnd = nStart;
                            String strMID = "";

                            for (int j = 0; j < topic.getMedialist().size() && nodelist.size() < MAX_DISPLAY_NODE && nStart < expiredendtime; j++) {

                                strMID = topic.getMedialist().get(j);
                                // 若是视频或音频文件，使用媒体本身的时长；否则使用显示间隔时长
                                ProgramMedia media = ScreenIoTClientSDK.getDeviceResource().GetProgramMedia(strMID);

                                if (media != null &&
                                        (media.getMediatype() == ProgramMedia.ProgramMediaType.MEDIA_AUDIO ||
                                                media.getMediatype() == ProgramMedia.ProgramMediaType.MEDIA_VIDEO)
                                ) {
                                    // A parse failure here or below throws out of the callback;
                                    // nodes already added stay queued.
                                    nEnd = Long.parseLong(media.getDuration()) + nStart;
                                } else {
                                    nEnd = Long.parseLong(strInterval) + nStart;
                                }

                                ProgramDisplayNode node = new ProgramDisplayNode(program.getId(), topic.getId(), strMID, nStart, Math.min(expiredendtime, nEnd));
                                // The next node starts one second after this one's unclipped end,
                                // so adjacent windows never share a second.
                                nStart = nEnd + 1;

                                nodelist.add(node);
                            }
                        }
                    }
                    finally {
                        // released on every path, also when a duration or interval does not parse
                        lockDisplayNodes.writeLock().unlock();
                    }

                    return nStart;
                }
            };
        }

        return iUpdateNodeList;
    }

    /**
     * 检查播放列表信息
     *
     * @return 成功，返回true; 否则返回false
     */
    public boolean CheckNodeList() {
        lockDisplayNodes.writeLock().lock();

        // Compared in seconds with the nodes' start and end times.
        long nCheckTime = System.currentTimeMillis() / 1000;

        if (curnode != null) {
            // 停止播放
            long nStopDelta = nCheckTime - curnode.getEndtime();
            // The current node stops once now reaches its end second, even if no next node is
            // ready.
            if (nStopDelta >= 0) {
                curnode.StopPlay();
                curnode = null;
            }
        }

        // Only the head is examined on each tick, so at most one node is started or one expired
        // node dropped each second, and a head whose start is still ahead holds back the rest.
        // E.g. a head covering 1000–1010 waits at 995, starts at 1000 and is stopped at 1010.
        if (nodelist.size() > 0) {

            ProgramDisplayNode head = nodelist.get(0);
            // 开始播放
            long nDeltaStart = nCheckTime - head.getStarttime();
            long nDeltaEnd = nCheckTime - head.getEndtime();

            // 开始播放条件，当前时间大于开始时间，小于结束时间
            if (nDeltaStart >= 0 && nDeltaEnd < 0) {
                // 切换播放
                ProgramDisplayNode.SwitchNode(curnode, head);
                curnode = head;
                curnode.StartPlay();

                nodelist.remove(0);
            } else {
                // 删除列表中过期节点
                if (nDeltaEnd >= 0) {
                    nodelist.remove(0);
                }
            }
        }

        lockDisplayNodes.writeLock().unlock();
        return true;
    }

    /**
     * Statuses other than error are ignored and give true.
     */
    public boolean UpdateCurrentPlayStatus(String strMediaID, String strPlayZone,
                                           ProgramMedia.MediaPlayStatus ePlayStatus
                                           )
    {
        // only an error is reported to the server
        if (ePlayStatus == ProgramMedia.MediaPlayStatus.MEDIA_PLAY_STATUS_ERROR)
            return ScreenMsgHandler.ReportProgramMediaPlayError(strMediaID);

        return true;
    }



    public interface IUpdateNodeList {
        public long OnUpdateNodeList(Program program, long expectStart, long expiredendtime);
    }

    public boolean ForceStopAll()
    {
        // Only halts the checks: the playing node is not stopped and queued nodes stay. After
        // ForceResumeAll, expired heads are dropped one per second.
        bforcestop = true;
        return true;
    }
    public boolean ForceResumeAll()
    {
        bforcestop = false;

        return true;
    }

    // member variables
    private boolean bInit = false;
    /**
     * volatile because the worker thread reads it while other threads write it.
     */
    private volatile boolean bExit = false;

    private Thread thread = null;
    private IUpdateNodeList iUpdateNodeList = null;

    private ProgramDisplayNode curnode = null;
    private ReadWriteLock lockDisplayNodes = new ReentrantReadWriteLock();
    private List<ProgramDisplayNode> nodelist = new ArrayList<ProgramDisplayNode>();

    private volatile boolean bforcestop = false;

    // const variables
    private final long MAX_DISPLAY_NODE = 100;   // 播放列表最多预排的节点个数
}
