/*
 * Keeps the device's play programs in a map keyed by id, loads them from a JSON array file and
 * writes them back after changes. Initialze reads the file, sorting each entry into the default
 * slot, the urgent slot or the map, and then starts a background thread that checks the status
 * field every 2 s. AddProgram and DelProgram set the status to normal, and the thread's next pass
 * hands each program's current period to the display's node-list callback and sets the status back
 * to none. While the status is none, the thread removes expired programs every 100 s and
 * reschedules once the display's node list is free. Each method that touches the map holds one
 * reentrant read-write lock in write mode.
 */
package com.example.screensdk;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONReader;
import com.example.util.TimeUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Implements Runnable so the polling loop in run works on this instance's state; Initialze creates
 * and starts the thread.
 */
class ProgramManager implements Runnable{

    public ProgramManager() {}

    /**
     * Loops until bExit is set, sleeping 2 s before each check, so passes come no more often than
     * every 2 s plus the time the work takes. Any exception, including an interrupt during sleep
     * or a time that does not parse inside a handler, is swallowed and the loop goes on.
     */
    public void run() {
        while(!bExit) {
            try {
                Thread.sleep(DURATION_CHECK_PROGRAME * 1000);
                switch(status) {
                    case PROGRAM_STATUS_NORMAL:
                        HandleNormalProgram();
                        break;
                    case PROGRAM_STATUS_DEFAULT:
                        HandleDefaultProgram();
                        break;
                    case PROGRAM_STATUS_URGENT:
                        HandleUrgentProgram();
                        break;
                    default:
                        // checkResource starts at 0, so the first pass in the none state sweeps at
                        // once; after that a sweep needs more than 100 s since the last one.
                        // Example: last sweep at 1000, so at 1100 the difference is 100 and
                        // nothing runs, while at 1101 it is 101 and the sweep runs.
                        if((System.currentTimeMillis() / 1000 - checkResource) > DURATION_CHECK_RESOURCE)
                            ManageResource();

                        // In the none state, programs are rescheduled only when the display
                        // reports its node list free, so queued content is not replaced while it
                        // plays.
                        if(ScreenIoTClientSDK.getProgramDisplay().NodeListIsFree()) {
                            HandleNormalProgram();
                        }
                        break;
                }

            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Returns true at once if already initialised, without reloading. A missing file leaves the
     * program set empty. Each array element is rebuilt into a Program from its JSON text, and
     * elements for which GeneratorProgramObject returns null are skipped.
     */
    public boolean Initialze(String strProgramFile) {
        if(bInit)
            return true;

        File file = new File(strProgramFile);
        if (file.exists()) {
            // the reader, and with it the file, is closed on every path
            try (JSONReader jr = new JSONReader(new FileReader(strProgramFile))) {
                jr.startArray();
                while (jr.hasNext()) {
                    Object obj = jr.readObject();
                    Program program = Program.GeneratorProgramObject(obj.toString());
                    if (program != null) {
                        // The type check ignores case. A later default or urgent entry replaces an
                        // earlier one, while other types go through AddProgram, which keeps the
                        // first program seen for an id.
                        if ("default".equalsIgnoreCase(program.getType())) {
                            defaultProgram = program;
                        } else if ("urgent".equalsIgnoreCase(program.getType())) {
                            urgentProgram = program;
                        } else
                            AddProgram(program);
                    }
                }
                jr.endArray();
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        // The path is stored even when the file does not exist, so a later Flush creates the file
        // here.
        configfile = strProgramFile;
        // A thread left by UnInitialze ends after its current sleep; wait for it, then start anew.
        if(thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        bExit = false;
        thread = new Thread(this);
        thread.start();

        // The flag is set only after the thread has started, so a second call returns early and
        // does not start another thread.
        bInit = true;
        return true;
    }

    /**
     * Saves the programs before clearing configfile, because Flush writes to that path. Setting
     * bExit lets the thread leave its loop after its current sleep; this method does not wait for
     * it, and the programs stay in memory.
     */
    public boolean UnInitialze() {
        if(!bInit)
            return true;

        Flush();

        configfile = "";

        bExit = true;
        bInit = false;

        return true;
    }

    /**
     * Rewrites the whole file as one JSON array built from each program's original JSON. The
     * default program comes first, then urgent, then map entries in HashMap order. With nothing to
     * store, the file is deleted, so the next Initialze starts empty. Returns false if the file
     * cannot be created or written; the file is closed on every path.
     */
    public boolean Flush() {
        if(defaultProgram == null && urgentProgram == null && mapProgram.size() <= 0) {
            File file = new File(configfile);
            if(file.exists()) {
                file.delete();
            }
            return true;
        }

        File file = new File(configfile);
        if(!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        FileOutputStream output = null;
        BufferedOutputStream buf = null;
        try {
            output = new FileOutputStream(file);
            buf = new BufferedOutputStream(output);
            if (buf != null) {
                JSONArray jsonArray = new JSONArray();
                if(defaultProgram != null) {
                    // Each stored original JSON text is parsed again so that the array holds
                    // objects, not quoted strings.
                    JSONObject obj = JSONObject.parseObject(defaultProgram.getOriginaljson());
                    jsonArray.add(obj);
                }

                if(urgentProgram != null) {
                    JSONObject obj = JSONObject.parseObject(urgentProgram.getOriginaljson());
                    jsonArray.add(obj);
                }

                // The lock is held only while the map entries are copied into the array, not
                // during the file write.
                lockProgram.writeLock().lock();
                for(Map.Entry<String,Program> entry : mapProgram.entrySet()) {
                    Program p = entry.getValue();
                    if(p != null) {
                        JSONObject obj = JSONObject.parseObject(p.getOriginaljson());
                        jsonArray.add(obj);
                    }
                }
                lockProgram.writeLock().unlock();

                // String.getBytes uses the platform's default charset for the saved text.
                buf.write(jsonArray.toJSONString().getBytes());
                buf.flush();
                buf.close();
            }
            if (output != null) {
                output.close();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return true;
    }

    /**
     * Returns null for an unknown id. The existence check and the lookup each take the lock
     * separately.
     */
    public Program GetProgram(String strPID) {
        if(!CheckExist(strPID))
            return null;

        Program p = null;
        lockProgram.writeLock().lock();
        p = mapProgram.get(strPID);
        lockProgram.writeLock().unlock();

        return p;
    }

    /**
     * A null program returns false. If the id is already present, the stored program is kept, the
     * new one is dropped and true is still returned. A real insert sets the status to normal so
     * that the next pass reschedules.
     */
    public boolean AddProgram(Program p) {
        if(p == null)
            return false;

        String id = p.getId();
        if(CheckExist(id))
            return true;

        lockProgram.writeLock().lock();
        mapProgram.put(p.getId(), p);
        lockProgram.writeLock().unlock();

        status = ProgramManagerStatus.PROGRAM_STATUS_NORMAL;

        return true;
    }

    /**
     * An unknown id counts as success. For each topic of the program, every media id in its list
     * and the audio id, when non-empty, are passed to the device resource's DelResource before the
     * program is removed; the status is then set to normal so that the next pass reschedules.
     */
    public boolean DelProgram(String strID) {

        if(!CheckExist(strID))
            return true;

        lockProgram.writeLock().lock();
        Program program = mapProgram.get(strID);

        Iterator<Map.Entry<String, ProgramTopic>> topic_iter = program.getMapTopics().entrySet().iterator();
        while(topic_iter.hasNext()) {
            Map.Entry<String, ProgramTopic> topic_entry = topic_iter.next();
            ProgramTopic topic = topic_entry.getValue();

            for(int j = 0; j < topic.getMedialist().size(); j++) {
                String strMediaID = topic.getMedialist().get(j);
                ScreenIoTClientSDK.getDeviceResource().DelResource(strMediaID);
            }

            if(topic.getAudio() != null && topic.getAudio().length() > 0)
                ScreenIoTClientSDK.getDeviceResource().DelResource(topic.getAudio());
        }

        mapProgram.remove(strID);
        lockProgram.writeLock().unlock();

        status = ProgramManagerStatus.PROGRAM_STATUS_NORMAL;

        return true;
    }

    /**
     * The lock makes the containsKey check see a map that no other method is changing at that
     * moment.
     */
    public boolean CheckExist(String strID) {
        boolean bExist = false;

        lockProgram.writeLock().lock();
        bExist = mapProgram.containsKey(strID);
        lockProgram.writeLock().unlock();

        return bExist;
    }

    /**
     * Collects the ids of programs whose CheckMediaUsed reports the given media id; the list is
     * empty when no program uses it.
     */
    public List<String> GetProgramReferenceList(String strMediaID) {
        List<String> listPIDs = new ArrayList<String>();

        lockProgram.writeLock().lock();
        Iterator<Map.Entry<String, Program>> iter = mapProgram.entrySet().iterator();
        while(iter.hasNext()) {
            Map.Entry<String, Program> entry = iter.next();
            String strID = entry.getKey();
            Program program = entry.getValue();

            if(!program.CheckMediaUsed(strMediaID))
                continue;

            listPIDs.add(strID);
        }
        lockProgram.writeLock().unlock();

        return listPIDs;
    }

    /**
     * Expects a JSON array of objects, each with an "id". Flush runs in finally, so deletions made
     * before a parse or element failure are still saved, and such a failure returns false.
     * Example: [{"id":"a"},{"id":"b"}] deletes a, then b, then writes the file once.
     */
    public boolean DelProgramList(String strJson) {
        boolean bRet = true;
        try {
            JSONArray objects = JSONArray.parseArray(strJson);
            for(int i = 0; i < objects.size(); i++) {
                JSONObject obj = objects.getJSONObject(i);
                String strID = obj.getString("id");

                DelProgram(strID);
            }
        }
        catch(Exception e) {
            bRet = false;
        }
        finally {

            Flush();
        }

        return bRet;
    }

    /**
     * For each unexpired program, walks its periods and hands the first one that has begun (or
     * begins within 5 s) and not ended to the display, from checktime to the period's end clipped
     * to the program's planend. OnUpdateNodeList returns the new checktime, so the next program is
     * queued after what was already queued.
     */
    private void HandleNormalProgram() {
        lockProgram.writeLock().lock();
        try {
            // checktime starts at the current second and, after each program is queued, moves to
            // the time the callback returns.
            long checktime = System.currentTimeMillis() / 1000;

            Iterator<Map.Entry<String, Program>> programiter = mapProgram.entrySet().iterator();
            while (programiter.hasNext()) {
                Map.Entry<String, Program> programentry = programiter.next();
                String strID = programentry.getKey();
                Program program = programentry.getValue();

                // planend holds epoch seconds as text; a value that does not parse ends the whole
                // pass through the run loop's catch.
                long nPlanEnd = Long.parseLong(program.getProgramSection().getPlanend());
                if(nPlanEnd <= System.currentTimeMillis() / 1000) {
                    continue;
                }

                Iterator<Map.Entry<String, String>> slotiter = program.getProgramSection().getPeriods().entrySet().iterator();
                while(slotiter.hasNext()) {
                    Map.Entry<String, String> slotentry = slotiter.next();
                    String strStart = slotentry.getKey();
                    String strEnd = slotentry.getValue();

                    long nStart = Long.parseLong(strStart);
                    long nEnd = Long.parseLong(strEnd);

                    // Daily periods are offsets in seconds from midnight, shifted onto today's
                    // midnight from TimeUtils. Example: the period 28800→32400 becomes 08:00 to
                    // 09:00 today.
                    if(program.getProgramSection().getPlantype().equalsIgnoreCase(ProgramSection.TAG_SECTION_TYPE_DAILY)) {
                        String strDate = TimeUtils.GetNowDate();
                        strDate += " 00:00:00";

                        long nDelta = TimeUtils.GetTimeMilliSeconds(strDate) / 1000;
                        nStart += nDelta;
                        nEnd += nDelta;
                    }

                    // Empty or reversed periods are skipped, such as a daily period stored as
                    // 82800→3600.
                    if(nEnd <= nStart) {
                        continue;
                    }

                    if(System.currentTimeMillis() / 1000 < nEnd) {
                        // The 5 s margin queues a period just before it begins. The break queues at
                        // most one period per program per pass.
                        if(checktime >= nStart - 5) {
                            // The end passed on is the earlier of the period end and planend.
                            // Example: period end 2000 and planend 1500 give 1500; with checktime
                            // 1000 and period start 1005, the 5 s margin lets the period be queued
                            // now.
                            checktime = ScreenIoTClientSDK.getProgramDisplay().GetIUpdateNodeList().OnUpdateNodeList(program, checktime, Math.min(nPlanEnd, nEnd));
                            break;
                        }
                    }
                }
            }
            //处理完所有节目后，将节目管理器的状态
            // Status goes back to NONE while the lock is held, so the next reschedule waits for a free
            // node list or an add or delete, and an add or delete made after this pass is not lost.
            status = ProgramManagerStatus.PROGRAM_STATUS_NONE;
        }
        finally {
            // released on every path, also when a program's times do not parse
            lockProgram.writeLock().unlock();
        }

        //刷新资源状态
        ScreenIoTClientSDK.getDeviceResource().UpdateResourceStatus();
    }

    private void HandleDefaultProgram() {

    }

    private void HandleUrgentProgram() {

    }

    /**
     * Merges the interval nStart–nEnd for a program's topics into the sorted slot list. Existing
     * slots are split at the interval's edges, overlapping parts carry both playlists, parts of
     * the interval with no slot carry only the program's topics, and slots that have ended are
     * dropped. The program id must be in the map. nS marks the start of the part of the interval
     * not yet placed.
     */
    private void AddToPlaySlotList(long nStart, long nEnd, String strProgramID) {
        lockProgram.writeLock().lock();

        // With no slots yet, one slot covers the whole interval.
        if(curProgramDisplaySlotList.size() == 0) {
            ProgramDisplaySlot slot = new ProgramDisplaySlot(nStart, nEnd);
            slot.AddItemList(mapProgram.get(strProgramID).getListTopics());
            curProgramDisplaySlotList.add(slot);
        }
        else {
            long nS = nStart;
            long nE = nEnd;

            // The slots are sorted by their natural order so that nS only moves forward as they
            // are walked.
            Collections.sort(curProgramDisplaySlotList);
            List<ProgramDisplaySlot> newProgramDisplaySlotList = new ArrayList<ProgramDisplaySlot>();
            for(int i = 0; i < curProgramDisplaySlotList.size(); i++) {
                ProgramDisplaySlot programDisplaySlot = curProgramDisplaySlotList.get(i);

                if (programDisplaySlot.getEnd() <= System.currentTimeMillis() / 1000)
                    continue;

                // This slot lies after the interval, so any unplaced rest of the interval is
                // emitted before it.
                if (programDisplaySlot.getStart() >= nE) {
                    if (nS < nE) {
                        ProgramDisplaySlot slot = new ProgramDisplaySlot(nS, nE);
                        slot.AddItemList(mapProgram.get(strProgramID).getListTopics());
                        newProgramDisplaySlotList.add(slot);

                        nS = nE;
                    }

                    newProgramDisplaySlotList.add(programDisplaySlot);
                } else if (programDisplaySlot.getEnd() <= nS) {
                    newProgramDisplaySlotList.add(programDisplaySlot);
                } else if (programDisplaySlot.getStart() >= nS && programDisplaySlot.getEnd() >= nE) {
                    if (programDisplaySlot.getStart() > nS) {
                        ProgramDisplaySlot slot = new ProgramDisplaySlot(nS, programDisplaySlot.getStart());
                        slot.AddItemList(mapProgram.get(strProgramID).getListTopics());
                        newProgramDisplaySlotList.add(slot);
                    }

                    ProgramDisplaySlot slot = new ProgramDisplaySlot(programDisplaySlot.getStart(), nE);
                    slot.AddItemList(programDisplaySlot.getCurPlayList());
                    slot.AddItemList(mapProgram.get(strProgramID).getListTopics());
                    newProgramDisplaySlotList.add(slot);

                    if (programDisplaySlot.getEnd() > nE) {
                        ProgramDisplaySlot slot2 = new ProgramDisplaySlot(nE, programDisplaySlot.getEnd());
                        slot2.AddItemList(programDisplaySlot.getCurPlayList());
                        newProgramDisplaySlotList.add(slot2);
                    }

                    nS = nE;
                } else if (programDisplaySlot.getStart() < nS && programDisplaySlot.getEnd() >= nE) {
                    ProgramDisplaySlot slot = new ProgramDisplaySlot(programDisplaySlot.getStart(), nS);
                    slot.AddItemList(programDisplaySlot.getCurPlayList());
                    newProgramDisplaySlotList.add(slot);

                    ProgramDisplaySlot slot1 = new ProgramDisplaySlot(nS, nE);
                    slot1.AddItemList(programDisplaySlot.getCurPlayList());
                    slot1.AddItemList(mapProgram.get(strProgramID).getListTopics());
                    newProgramDisplaySlotList.add(slot1);

                    if (programDisplaySlot.getEnd() > nE) {
                        ProgramDisplaySlot slot2 = new ProgramDisplaySlot(nE, programDisplaySlot.getEnd());
                        slot2.AddItemList(programDisplaySlot.getCurPlayList());
                        newProgramDisplaySlotList.add(slot2);
                    }

                    nS = nE;
                } else if (programDisplaySlot.getStart() < nS && programDisplaySlot.getEnd() > nS) {
                    ProgramDisplaySlot slot = new ProgramDisplaySlot(programDisplaySlot.getStart(), nS);
                    slot.AddItemList(programDisplaySlot.getCurPlayList());
                    newProgramDisplaySlotList.add(slot);

                    ProgramDisplaySlot slot1 = new ProgramDisplaySlot(nS, nE);
                    slot1.AddItemList(programDisplaySlot.getCurPlayList());
                    slot1.AddItemList(mapProgram.get(strProgramID).getListTopics());
                    newProgramDisplaySlotList.add(slot1);

                    nS = programDisplaySlot.getEnd();
                } else if (programDisplaySlot.getStart() > nS && programDisplaySlot.getEnd() < nE) {
                    ProgramDisplaySlot slot = new ProgramDisplaySlot(nS, programDisplaySlot.getStart());
                    slot.AddItemList(mapProgram.get(strProgramID).getListTopics());
                    newProgramDisplaySlotList.add(slot);

                    programDisplaySlot.AddItemList(mapProgram.get(strProgramID).getListTopics());
                    newProgramDisplaySlotList.add(programDisplaySlot);

                    nS = programDisplaySlot.getEnd();
                }
            }

            // Whatever part of the interval lies past every slot becomes a final slot with only
            // the new topics.
            if(nS < nE) {
                ProgramDisplaySlot slot = new ProgramDisplaySlot(nS, nE);
                slot.AddItemList(mapProgram.get(strProgramID).getListTopics());
                newProgramDisplaySlotList.add(slot);

                nS = nE;
            }

            curProgramDisplaySlotList.clear();
            curProgramDisplaySlotList = newProgramDisplaySlotList;
        }

        lockProgram.writeLock().unlock();
    }

    /**
     * Collects expired ids under the lock and deletes them after releasing it, so the map is not
     * changed while it is being iterated. The file is saved only if something was removed, and
     * checkResource is stamped so that the next sweep waits 100 s.
     */
    private void ManageResource() {
        List<String> listProgramToDelete = new ArrayList<String>();

        lockProgram.writeLock().lock();
        try {
            Iterator<Map.Entry<String, Program>> programiter = mapProgram.entrySet().iterator();
            while (programiter.hasNext()) {
                Map.Entry<String, Program> programentry = programiter.next();
                String strID = programentry.getKey();
                Program program = programentry.getValue();

                long nEnd = Long.parseLong(program.getProgramSection().getPlanend());
                long nCheckTime = System.currentTimeMillis() / 1000;
                // A program whose planend equals the current second already counts as expired.
                if((nCheckTime - nEnd) >= 0L) {
                    listProgramToDelete.add(strID);
                    continue;
                }
            }
        }
        finally {
            lockProgram.writeLock().unlock();
        }

        for(int i = 0; i < listProgramToDelete.size(); i++) {
            DelProgram(listProgramToDelete.get(i));
        }

        if(listProgramToDelete.size() > 0)
            Flush();

        //删除不用的资源
        ScreenIoTClientSDK.getDeviceResource().UpdateResourceStatus();

        checkResource = System.currentTimeMillis() / 1000;
    }

    private long slotStart = 0;
    private long slotEnd = 0;
    /**
     * Epoch second of the last resource sweep; 0 makes the first sweep run at once.
     */
    private long checkResource = 0;
    /**
     * Path read and written by Flush; it is empty after UnInitialze.
     */
    private String configfile;
    private boolean bInit = false;
    /**
     * Volatile because it is written by callers and read by the worker thread.
     */
    private volatile boolean bExit = false;
    private Thread thread = null;
    /**
     * Volatile because callers set it through add and delete while the worker reads it and resets
     * it.
     */
    private volatile ProgramManagerStatus status = ProgramManagerStatus.PROGRAM_STATUS_NONE;
    private ReadWriteLock lockProgram = new ReentrantReadWriteLock();
    /**
     * Keyed by program id. HashMap order is not defined, and it sets both the order in which
     * programs are queued and their order in the saved file.
     */
    private Map<String, Program> mapProgram = new HashMap<String, Program>();
    private List<ProgramDisplaySlot> curProgramDisplaySlotList = new ArrayList<ProgramDisplaySlot>();
    /**
     * The default and urgent programs are kept apart from the map; Flush writes them ahead of the
     * map entries.
     */
    private Program defaultProgram = null;
    private Program urgentProgram = null;

    /**
     * Seconds the worker sleeps before each pass.
     */
    private static final long DURATION_CHECK_PROGRAME   = 2;     //2s
    /**
     * Minimum seconds between resource sweeps.
     */
    private static final long DURATION_CHECK_RESOURCE   = 100;     //100s

    /**
     * Selects which handler the worker's next pass runs.
     */
    public static enum ProgramManagerStatus {
        PROGRAM_STATUS_NONE,
        PROGRAM_STATUS_DEFAULT,
        PROGRAM_STATUS_NORMAL,
        PROGRAM_STATUS_URGENT,
    };

    public static final String TAG_PROGRAM_CONFIG           = "deviceprogram.json";
}
